/*
 * Evaluates condition text by recursive descent. evaluate installs the caller's context in a
 * thread-local, then evaluateTerm reads a quoted string, a bare word or an operator call. call
 * evaluates every argument from left to right, pushes them in reverse onto a fresh stack, runs the
 * handler and pops one value as the call's result. The constructor registers the built-in
 * operators, and addOperator adds more, such as property. Every argument is evaluated before its
 * operator runs, so ifThen, and and or evaluate both branches. Any runtime failure during
 * evaluation is logged at debug level and turns the whole result into null.
 */
package io.rollout.roxx;

import io.rollout.context.Context;
import io.rollout.logging.Logging;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Evaluates conditions written as prefix calls, op(arg, ...), whose arguments are double-quoted
 * strings, numbers, true, false, undefined or other calls. Values travel between operators as
 * encoded strings: a string in double quotes, a number in plain digits, true, false or undefined.
 * An operator's arguments are pushed last first, so the first argument is popped first.
 */
public class Parser {

    /**
     * call takes whatever is on top of the stack after handle returns as the result, so a handler
     * must push its result last.
     */
    public interface OperatorHandler {
        void handle(Parser parser, Stack<String> operands);
    }

    public enum ValueType {
        STRING, NUMBER, BOOLEAN, UNDEFINED;

        /**
         * Classifies by form alone: anything that is not null, undefined, quoted, true or false
         * counts as NUMBER. Words coming from evaluateTerm have already passed through BigDecimal.
         */
        public static ValueType detectType(String value) {
            if (value == null || UNDEFINED_VALUE.equals(value)) {
                return UNDEFINED;
            }
            if (value.startsWith("\"")) {
                return STRING;
            }
            if ("true".equals(value) || "false".equals(value)) {
                return BOOLEAN;
            }
            return NUMBER;
        }
    }

    private static final String UNDEFINED_VALUE = "undefined";

    /**
     * A ConcurrentHashMap lets addOperator run while other threads look up operators.
     */
    private final Map<String, OperatorHandler> operators = new ConcurrentHashMap<>();
    /**
     * Each thread sees the context of its own evaluation, which handlers such as property read
     * through getContext.
     */
    private final ThreadLocal<Context> context = new ThreadLocal<>();
    private final Context defaultContext;

    /**
     * @param defaultContext the context of evaluations that are given none; may be null
     */
    public Parser(Context defaultContext) {
        this.defaultContext = defaultContext;
        // Both operands are already evaluated, so there is no short-circuit. parseBoolean treats
        // anything but true as false, so and(undefined, true) gives false.
        addOperator("and", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> operands) {
                boolean first = parser.parseBoolean(operands.pop());
                boolean second = parser.parseBoolean(operands.pop());
                operands.push(parser.encodeBoolean(first && second));
            }
        });
        addOperator("or", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> operands) {
                boolean first = parser.parseBoolean(operands.pop());
                boolean second = parser.parseBoolean(operands.pop());
                operands.push(parser.encodeBoolean(first || second));
            }
        });
        addOperator("not", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> operands) {
                operands.push(parser.encodeBoolean(!parser.parseBoolean(operands.pop())));
            }
        });
        // Numbers compare by value through isEqual, and everything else by exact encoded text, so
        // eq(undefined, undefined) is true.
        addOperator("eq", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> operands) {
                operands.push(parser.encodeBoolean(parser.isEqual(operands.pop(), operands.pop())));
            }
        });
        addOperator("ne", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> operands) {
                operands.push(parser.encodeBoolean(!parser.isEqual(operands.pop(), operands.pop())));
            }
        });
        // Arguments are the condition, then and otherwise. The chosen branch is returned still
        // encoded. For ifThen(eq(property("plan"),"pro"),"pro","free") with plan basic, eq yields
        // false and "\"free\"" is pushed.
        addOperator("ifThen", new OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> operands) {
                boolean condition = parser.parseBoolean(operands.pop());
                String then = operands.pop();
                String otherwise = operands.pop();
                operands.push(condition ? then : otherwise);
            }
        });
    }

    /**
     * A second registration under the same name replaces the first.
     */
    public void addOperator(String name, OperatorHandler handler) {
        operators.put(name, handler);
    }

    /**
     * The context of the evaluation in progress on this thread, else the default one.
     */
    public Context getContext() {
        // The thread-local is null outside evaluate, or when evaluate was given a null context;
        // both cases fall back to the default.
        Context current = context.get();
        return current != null ? current : defaultContext;
    }

    public String evaluateExpressionToString(String expression) {
        // Because it uses getContext, a nested evaluation started from inside an operator inherits
        // the context currently in use.
        return evaluateExpressionToString(expression, getContext());
    }

    /**
     * Strings, numbers and booleans are given as text; undefined, or a condition that cannot be
     * evaluated, gives null.
     */
    public String evaluateExpressionToString(String expression, Context evaluationContext) {
        // A failed evaluation returns null, which detectType calls UNDEFINED, so the result is
        // also null.
        return parseString(evaluate(expression, evaluationContext));
    }

    public Boolean evaluateExpressionToBool(String expression) {
        String value = evaluate(expression, getContext());
        // A number or string result gives null rather than false.
        return ValueType.detectType(value) == ValueType.BOOLEAN ? parseBoolean(value) : null;
    }

    public Integer evaluateExpressionToInt(String expression) {
        String value = evaluate(expression, getContext());
        // intValue truncates, so 2.7 becomes 2.
        return ValueType.detectType(value) == ValueType.NUMBER ? parseNumber(value).intValue() : null;
    }

    public Double evaluateExpressionToDouble(String expression) {
        String value = evaluate(expression, getContext());
        return ValueType.detectType(value) == ValueType.NUMBER ? parseDouble(value) : null;
    }

    public String encodeString(String value) {
        // Backslashes are escaped before quotes so that the backslash added for a quote is not
        // doubled. For example, a"b becomes "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public String encodeBoolean(Boolean value) {
        return Boolean.TRUE.equals(value) ? "true" : "false";
    }

    public String encodeNumber(Number value) {
        // Goes through toString, so 2.50 becomes 2.5. toPlainString keeps 100 as "100" where
        // stripTrailingZeros alone would print 1E+2. NaN or infinite doubles throw
        // NumberFormatException.
        return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    }

    /**
     * Encodes by the value's Java type; null is undefined and other objects are strings.
     */
    public String encodeValue(Object value) {
        // Null is checked first, then Boolean, then Number. Anything else is quoted through
        // toString, so "x" becomes "\"x\"".
        if (value == null) {
            return UNDEFINED_VALUE;
        }
        if (value instanceof Boolean) {
            return encodeBoolean((Boolean) value);
        }
        if (value instanceof Number) {
            return encodeNumber((Number) value);
        }
        return encodeString(value.toString());
    }

    /**
     * A string's text without quotes; other values as they are written; undefined gives null.
     */
    public String parseString(String value) {
        switch (ValueType.detectType(value)) {
            case STRING:
                // Reverses encodeString: drops the outer quotes, then turns \" back into " and \\
                // into \.
                return value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            case UNDEFINED:
                return null;
            default:
                return value;
        }
    }

    public boolean parseBoolean(String value) {
        // Only the exact text true is true; quoted "true", numbers and undefined are all false.
        return "true".equals(value);
    }

    public BigDecimal parseNumber(String value) {
        // Throws NumberFormatException for text that is not a number, such as a quoted string.
        return new BigDecimal(value);
    }

    public double parseDouble(String value) {
        return Double.parseDouble(value);
    }

    private boolean isEqual(String first, String second) {
        if (ValueType.detectType(first) == ValueType.NUMBER && ValueType.detectType(second) == ValueType.NUMBER) {
            return parseNumber(first).compareTo(parseNumber(second)) == 0;
        }
        // Non-numeric values compare by encoded text, so "\"5\"" never equals 5.
        return first.equals(second);
    }

    /**
     * Returns the encoded result, or null when the expression is malformed, names an unknown
     * operator or an operator fails.
     */
    private String evaluate(String expression, Context evaluationContext) {
        // The outer context is saved and then restored in the finally block, so a nested evaluate
        // started by a handler hands the outer evaluation its own context back.
        Context outer = context.get();
        context.set(evaluationContext);
        try {
            int[] position = {0};
            String result = evaluateTerm(expression, position);
            // Text left over after one complete term fails the evaluation, so "true false" gives
            // null.
            if (skipSpaces(expression, position) < expression.length()) {
                throw new IllegalArgumentException("unexpected text at " + position[0]);
            }
            return result;
        } catch (RuntimeException e) {
            Logging.getLogger().debug(String.format("Rox: cannot evaluate %s: %s", expression, e));
            return null;
        } finally {
            context.set(outer);
        }
    }

    private String evaluateTerm(String expression, int[] position) {
        int start = skipSpaces(expression, position);
        // Inside quotes a backslash copies the next character literally. A string with no closing
        // quote runs off the end and throws, and evaluate catches it.
        if (start < expression.length() && expression.charAt(start) == '"') {
            StringBuilder text = new StringBuilder();
            int i = start + 1;
            for (; expression.charAt(i) != '"'; i++) {
                if (expression.charAt(i) == '\\') {
                    i++;
                }
                text.append(expression.charAt(i));
            }
            position[0] = i + 1;
            return encodeString(text.toString());
        }
        int end = start;
        // A word ends at a parenthesis, comma, quote or whitespace, or at the end of the text.
        while (end < expression.length() && "(),\" \t\r\n".indexOf(expression.charAt(end)) < 0) {
            end++;
        }
        String word = expression.substring(start, end);
        position[0] = end;
        // A word followed by (, even after spaces as in "eq (", is a call.
        if (skipSpaces(expression, position) < expression.length() && expression.charAt(position[0]) == '(') {
            return call(word, expression, position);
        }
        if ("true".equals(word) || "false".equals(word) || UNDEFINED_VALUE.equals(word)) {
            return word;
        }
        // Any other word must parse as BigDecimal. An empty word, as at ",," or at the end of the
        // text, throws. Re-encoding turns 5.0 into 5.
        return encodeNumber(new BigDecimal(word));
    }

    private String call(String name, String expression, int[] position) {
        // The operator is looked up before its arguments are parsed, so an unknown name fails at
        // once.
        OperatorHandler handler = operators.get(name);
        if (handler == null) {
            throw new IllegalArgumentException("unknown operator " + name);
        }
        List<String> arguments = new ArrayList<>();
        // Steps over the opening parenthesis.
        position[0]++;
        // "op()" gives the handler an empty stack.
        if (skipSpaces(expression, position) < expression.length() && expression.charAt(position[0]) == ')') {
            position[0]++;
        } else {
            char next;
            do {
                arguments.add(evaluateTerm(expression, position));
                // After each argument the next non-space character must be a comma or a ). At the
                // end of the text charAt throws.
                next = expression.charAt(skipSpaces(expression, position));
                position[0]++;
            } while (next == ',');
            if (next != ')') {
                throw new IllegalArgumentException("expected ) before " + position[0]);
            }
        }
        Stack<String> operands = new Stack<>();
        // Pushing in reverse puts the first argument on top. For eq(a, b) the stack is [b, a], and
        // the first pop returns a.
        for (int i = arguments.size() - 1; i >= 0; i--) {
            operands.push(arguments.get(i));
        }
        handler.handle(this, operands);
        return operands.pop();
    }

    /**
     * Returns the new position so callers can compare it with the text length.
     */
    private static int skipSpaces(String expression, int[] position) {
        while (position[0] < expression.length() && Character.isWhitespace(expression.charAt(position[0]))) {
            position[0]++;
        }
        return position[0];
    }
}
