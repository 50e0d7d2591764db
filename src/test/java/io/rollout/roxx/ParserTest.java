package io.rollout.roxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.rollout.context.Context;
import io.rollout.experiments.RoxxExperimentsExtensions;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.io.ObjectsArchive;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.properties.CustomPropertyGeneratorWithContext;
import io.rollout.properties.RoxxPropertiesExtensions;

import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CustomPropertiesRepository properties = new CustomPropertiesRepository();
    private final TargetGroupsRepository targetGroups = new TargetGroupsRepository();
    private TargetGroupLinkArchiver links;
    private Parser parser;

    @Before
    public void setUp() {
        parser = new Parser(null);
        links = new TargetGroupLinkArchiver(new ObjectsArchive("links", folder.getRoot().getPath()));
        new ValueCompareExtensions(parser).extend();
        new RoxxExperimentsExtensions(parser, targetGroups, links).extend();
        // The rule the core uses by default: the evaluation's context.
        new RoxxPropertiesExtensions(parser, properties, null, (name, context) -> context == null ? null : context.get(name)).extend();
    }

    private boolean isTrue(String condition) {
        return Boolean.TRUE.equals(parser.evaluateExpressionToBool(condition));
    }

    @Test
    public void logicOperatorsDecide() {
        assertTrue(isTrue("and(true, or(false, true))"));
        assertFalse(isTrue("and(true, false)"));
        assertTrue(isTrue("not(false)"));
        assertTrue(isTrue("eq(2, 2.0)"));
        assertFalse(isTrue("eq(\"a\", \"b\")"));
        assertTrue(isTrue("ne(\"a\", \"b\")"));
        assertEquals("yes", parser.evaluateExpressionToString("ifThen(eq(\"x\", \"x\"), \"yes\", \"no\")"));
        assertEquals("no", parser.evaluateExpressionToString("ifThen(false, \"yes\", \"no\")"));
        assertEquals("say \"hi\"", parser.evaluateExpressionToString("\"say \\\"hi\\\"\""));
    }

    @Test
    public void numberAndVersionComparisonsReadTheFirstArgumentFirst() {
        assertTrue(isTrue("lt(1, 2)"));
        assertFalse(isTrue("lt(2, 1)"));
        assertTrue(isTrue("lte(2, 2)"));
        assertTrue(isTrue("gt(3.5, 3)"));
        assertFalse(isTrue("gte(1, 2)"));
        assertFalse(isTrue("lt(\"1\", 2)"));
        assertTrue(isTrue("semverGt(\"1.10.0\", \"1.9.2\")"));
        assertFalse(isTrue("semverLt(\"1.10.0\", \"1.9.2\")"));
        assertTrue(isTrue("semverEq(\"1.0\", \"1.0.0\")"));
        assertTrue(isTrue("semverGte(\"2.0.0\", \"2.0.0\")"));
        assertFalse(isTrue("semverNe(1, 2)"));
    }

    @Test
    public void percentagesSplitUsersBySeedHash() {
        assertTrue(isTrue("eq(mergeSeed(\"seed\", \"user\"), \"seed.user\")"));
        int in = 0;
        for (int user = 0; user < 2000; user++) {
            String seed = String.format("mergeSeed(\"experiment\", \"%d\")", user);
            boolean inQuarter = isTrue("isInPercentage(0.25, " + seed + ")");
            in += inQuarter ? 1 : 0;
            // The same user always lands on the same side, and a larger share keeps them in.
            assertEquals(inQuarter, isTrue("isInPercentage(0.25, " + seed + ")"));
            assertTrue(!inQuarter || isTrue("isInPercentage(0.5, " + seed + ")"));
            assertFalse(isTrue("isInPercentage(0, " + seed + ")"));
        }
        assertTrue("share in 25%: " + in, in > 400 && in < 600);
    }

    @Test
    public void targetGroupsMatchByIdAndCondition() {
        targetGroups.setTargetGroups(Collections.singletonList(new TargetGroupModel("beta", "", "eq(property(\"tier\"), \"beta\")", "tg1")));
        properties.addCustomProperty(new CustomProperty<String>("tier", CustomProperty.Type.STRING, "beta"));
        assertTrue(isTrue("isInTargetGroup(\"tg1\")"));
        assertFalse(isTrue("isInTargetGroup(\"unknown\")"));
        properties.addCustomProperty(new CustomProperty<String>("tier", CustomProperty.Type.STRING, "gold"));
        assertFalse(isTrue("isInTargetGroup(\"tg1\")"));

        assertFalse(isTrue("isTargetGroupPaired(\"tg1\")"));
        links.addTargetGroupLink("tg1");
        assertTrue(isTrue("isTargetGroupPaired(\"tg1\")"));
    }

    @Test
    public void propertiesOfEachTypeComputedAndWithContext() {
        final int[] calls = {0};
        properties.addCustomProperty(new CustomProperty<String>("name", CustomProperty.Type.STRING, "ann"));
        properties.addCustomProperty(new CustomProperty<String>("version", CustomProperty.Type.SEMVER, "2.1.0"));
        properties.addCustomProperty(new CustomProperty<Boolean>("paid", CustomProperty.Type.BOOL, true));
        properties.addCustomProperty(new CustomProperty<Integer>("age", CustomProperty.Type.INT, 30));
        properties.addCustomProperty(new CustomProperty<Double>("score", CustomProperty.Type.DOUBLE, 4.5));
        properties.addCustomProperty(new CustomProperty<Integer>("visits", CustomProperty.Type.INT,
                (CustomPropertyGenerator<Integer>) () -> ++calls[0]));
        properties.addCustomProperty(new CustomProperty<String>("plan", CustomProperty.Type.STRING,
                (CustomPropertyGeneratorWithContext<String>) context -> (String) context.get("plan")));

        assertTrue(isTrue("eq(property(\"name\"), \"ann\")"));
        assertTrue(isTrue("semverGt(property(\"version\"), \"2.0.9\")"));
        assertTrue(isTrue("property(\"paid\")"));
        assertTrue(isTrue("gte(property(\"age\"), 30)"));
        assertFalse(isTrue("lt(property(\"score\"), 4)"));
        assertTrue(isTrue("eq(property(\"visits\"), 1)"));
        assertTrue(isTrue("eq(property(\"visits\"), 2)"));

        Context gold = key -> "plan".equals(key) ? "gold" : "country".equals(key) ? "NZ" : null;
        assertEquals("gold", parser.evaluateExpressionToString("property(\"plan\")", gold));
        // Names that are no property go to the dynamic rule, which reads the context.
        assertEquals("NZ", parser.evaluateExpressionToString("property(\"country\")", gold));
        assertNull(parser.evaluateExpressionToString("property(\"country\")", null));
    }

    @Test
    public void conditionsThatCannotBeEvaluatedGiveNoValue() {
        assertNull(parser.evaluateExpressionToString("unknownOperator(1)"));
        assertNull(parser.evaluateExpressionToString("and(true"));
        assertNull(parser.evaluateExpressionToString("\"unterminated"));
        assertNull(parser.evaluateExpressionToString("true false"));
        assertNull(parser.evaluateExpressionToString("gt(1)"));
        assertNull(parser.evaluateExpressionToString(""));
        assertNull(parser.evaluateExpressionToBool("\"text\""));
        assertNull(parser.evaluateExpressionToInt("undefined"));
        assertEquals(Integer.valueOf(7), parser.evaluateExpressionToInt("ifThen(true, 7, 8)"));
        assertEquals(Double.valueOf(0.25), parser.evaluateExpressionToDouble("0.25"));
    }
}
