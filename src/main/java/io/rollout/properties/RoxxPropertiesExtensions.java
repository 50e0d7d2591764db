/*
 * Registers a "property" operator on the parser. The operator pops one encoded name and looks it
 * up first in the custom property repository, then among the device properties, and failing both
 * asks the dynamic property rule. Each of these is read with the context the parser is currently
 * evaluating under. The result is encoded back onto the operand stack. Any exception from the
 * lookup or from a property's generator is passed to Core's user-space handler, and the operator
 * then yields undefined. Until extend runs, conditions that call property(...) name an unknown
 * operator and evaluate to null.
 */
package io.rollout.properties;

import io.rollout.client.Core;
import io.rollout.context.Context;
import io.rollout.reporting.DeviceProperties;
import io.rollout.roxx.Parser;

import java.math.BigDecimal;
import java.util.Stack;

/**
 * Adds property("name") to the parser: a custom property by that name, else a device property,
 * else what the dynamic property rule answers; each is read with the evaluation's context.
 */
public class RoxxPropertiesExtensions {

    private final Parser parser;
    private final CustomPropertiesRepository customPropertiesRepository;
    private final DeviceProperties deviceProperties;
    private final DynamicPropertyRule dynamicPropertyRule;

    public RoxxPropertiesExtensions(Parser parser, CustomPropertiesRepository customPropertiesRepository,
                                    DeviceProperties deviceProperties, DynamicPropertyRule dynamicPropertyRule) {
        this.parser = parser;
        this.customPropertiesRepository = customPropertiesRepository;
        this.deviceProperties = deviceProperties;
        this.dynamicPropertyRule = dynamicPropertyRule;
    }

    public void extend() {
        // addOperator puts into a map, so calling extend again replaces any earlier "property"
        // handler.
        parser.addOperator("property", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> operands) {
                // The name arrives encoded, for example "\"plan\"", and parseString strips the
                // quotes to give plan.
                String name = parser.parseString(operands.pop());
                Context context = parser.getContext();
                Object value = null;
                try {
                    // A custom property shadows a device property of the same name, and the
                    // dynamic rule is asked only when neither matches.
                    CustomProperty<?> property = findProperty(name);
                    if (property != null) {
                        value = property.getValue(context);
                        // Numeric device properties hold their number as text.
                        if (value instanceof String && property.getExternalType().equals("Number")) {
                            // For example, the text "1080" on a Number property becomes BigDecimal
                            // 1080, which encodeValue writes unquoted as 1080, so eq compares it
                            // numerically. Text that is not a number throws here and ends in the
                            // catch below as undefined.
                            value = new BigDecimal((String) value);
                        }
                    } else if (dynamicPropertyRule != null) {
                        // With no dynamic rule, value stays null and is pushed as undefined.
                        value = dynamicPropertyRule.invoke(name, context);
                    }
                } catch (Exception e) {
                    // The value is reset so that a result is still pushed, because Parser.call
                    // pops exactly one value after this handler returns.
                    Core.handleUserSpaceException(e);
                    value = null;
                }
                operands.push(parser.encodeValue(value));
            }
        });
    }

    /**
     * Scans the device properties in order and returns the first one whose name matches. It
     * returns null when neither source has the name.
     */
    private CustomProperty<?> findProperty(String name) {
        CustomProperty<?> property = customPropertiesRepository.getCustomPropertyByName(name);
        if (property == null && deviceProperties != null) {
            for (CustomProperty<?> deviceProperty : deviceProperties.getCustomProperties()) {
                if (deviceProperty.getName().equals(name)) {
                    return deviceProperty;
                }
            }
        }
        return property;
    }
}
