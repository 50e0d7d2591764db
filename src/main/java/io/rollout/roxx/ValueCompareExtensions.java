/*
 * Adds ten comparison operators to a Parser. lt, lte, gt and gte compare numbers, and the six
 * semver operators compare version strings using Maven's ComparableVersion ordering. Every handler
 * pops two encoded operands from the evaluation stack and checks with Parser.ValueType.detectType
 * that both have the type it needs. It then compares the decoded values and pushes one encoded
 * boolean, so each call leaves the stack one element shorter. Operands of another type give false
 * rather than an error, and nothing is registered until extend runs.
 */
package io.rollout.roxx;

import java.util.Stack;

import org.apache.maven.artifact.versioning.ComparableVersion;

public class ValueCompareExtensions {
    /**
     * Only used to register operators; inside each handler the parser parameter shadows this
     * field, so decoding and encoding go through whichever parser invokes the handler.
     */
    private Parser parser;
    public ValueCompareExtensions(Parser parser) {
        this.parser = parser;
    }

    /**
     * Registers each operator as an anonymous Parser.OperatorHandler keyed by its name.
     */
    public void extend () {

        this.parser.addOperator("lt", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> stack) {
                // The top of the stack goes into b and the element below it into a, and the
                // comparison is b against a, so lt pushes true when b orders before a, e.g. b=3,
                // a=5. With fewer than two elements, Stack.pop throws EmptyStackException.
                String b = stack.pop();
                String a = stack.pop();
                // Both operands must be detected as NUMBER; if either is not, such as a string,
                // false is pushed.
                if(Parser.ValueType.detectType(b) == Parser.ValueType.NUMBER && Parser.ValueType.detectType(a) == Parser.ValueType.NUMBER){
                    stack.push(parser.encodeBoolean(parser.parseNumber(b).compareTo(parser.parseNumber(a)) == -1));
                }else{
                    stack.push(parser.encodeBoolean(false));
                }
            }
        });

        this.parser.addOperator("lte", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> stack) {
                String b = stack.pop();
                String a = stack.pop();
                if(Parser.ValueType.detectType(b) == Parser.ValueType.NUMBER && Parser.ValueType.detectType(a) == Parser.ValueType.NUMBER){
                    // A result of -1 or 0 passes, so equal numbers such as b=4, a=4 push true.
                    int result = parser.parseNumber(b).compareTo(parser.parseNumber(a));
                    stack.push(parser.encodeBoolean(result == -1 || result == 0));
                }else{
                    stack.push(parser.encodeBoolean(false));
                }
            }
        });

        this.parser.addOperator("gt", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> stack) {
                String b = stack.pop();
                String a = stack.pop();
                if(Parser.ValueType.detectType(b) == Parser.ValueType.NUMBER && Parser.ValueType.detectType(a) == Parser.ValueType.NUMBER){
                    // A result of 1 means b orders after a, e.g. b=7, a=2 pushes true.
                    stack.push(parser.encodeBoolean(parser.parseNumber(b).compareTo(parser.parseNumber(a)) == 1));
                }else{
                    stack.push(parser.encodeBoolean(false));
                }
            }
        });

        this.parser.addOperator("gte", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> stack) {
                String b = stack.pop();
                String a = stack.pop();
                if(Parser.ValueType.detectType(b) == Parser.ValueType.NUMBER && Parser.ValueType.detectType(a) == Parser.ValueType.NUMBER){
                    // Equality also passes here, so b=2, a=2 pushes true while b=1, a=2 pushes
                    // false.
                    int result = parser.parseNumber(b).compareTo(parser.parseNumber(a));
                    stack.push(parser.encodeBoolean(result == 1 || result == 0));
                }else{
                    stack.push(parser.encodeBoolean(false));
                }
            }
        });


        this.parser.addOperator("semverNe", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> stack) {
                String b = stack.pop();
                String a = stack.pop();
                // Version operators need both operands detected as STRING; parseString yields the
                // text handed to ComparableVersion.
                if(Parser.ValueType.detectType(b) == Parser.ValueType.STRING && Parser.ValueType.detectType(a) == Parser.ValueType.STRING){
                 ComparableVersion version1 = new ComparableVersion(parser.parseString(b));
                 ComparableVersion version2 = new ComparableVersion(parser.parseString(a));
                 // ComparableVersion.equals compares normalized forms, so "1.0" and "1" count as
                 // equal and push false here.
                 stack.push(parser.encodeBoolean(!version1.equals(version2)));
                }else{
                    // Non-string operands push false here as well, so for mixed types semverNe and
                    // semverEq both give false.
                    stack.push(parser.encodeBoolean(false));
                }

            }
        });

        this.parser.addOperator("semverEq", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> stack) {
                String b = stack.pop();
                String a = stack.pop();

                if(Parser.ValueType.detectType(b) == Parser.ValueType.STRING && Parser.ValueType.detectType(a) == Parser.ValueType.STRING){

                ComparableVersion version1 = new ComparableVersion(parser.parseString(b));
                ComparableVersion version2 = new ComparableVersion(parser.parseString(a));
                // Under the same normalization, "2.0.0" and "2" push true.
                stack.push(parser.encodeBoolean(version1.equals(version2)));
                }else{
                    stack.push(parser.encodeBoolean(false));
                }
            }
        });

        this.parser.addOperator("semverLt", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> stack) {
                String b = stack.pop();
                String a = stack.pop();
                if(Parser.ValueType.detectType(b) == Parser.ValueType.STRING && Parser.ValueType.detectType(a) == Parser.ValueType.STRING){

                ComparableVersion version1 = new ComparableVersion(parser.parseString(b));
                ComparableVersion version2 = new ComparableVersion(parser.parseString(a));
                // Segments compare numerically, so b="1.9" against a="1.10" orders b first and
                // pushes true, unlike plain string order.
                stack.push(parser.encodeBoolean(version1.compareTo(version2) == -1 ));
                }else{
                    stack.push(parser.encodeBoolean(false));
                }
            }
        });

        this.parser.addOperator("semverLte", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> stack) {
                String b = stack.pop();
                String a = stack.pop();
                if(Parser.ValueType.detectType(b) == Parser.ValueType.STRING && Parser.ValueType.detectType(a) == Parser.ValueType.STRING){

                ComparableVersion version1 = new ComparableVersion(parser.parseString(b));
                ComparableVersion version2 = new ComparableVersion(parser.parseString(a));
                int result = version1.compareTo(version2);
                // A result of 0 also passes, so b="1.0" and a="1" push true.
                stack.push(parser.encodeBoolean(result == -1 || result == 0));
                }else{
                    stack.push(parser.encodeBoolean(false));
                }
            }
        });

        this.parser.addOperator("semverGt", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> stack) {
                String b = stack.pop();
                String a = stack.pop();
                if(Parser.ValueType.detectType(b) == Parser.ValueType.STRING && Parser.ValueType.detectType(a) == Parser.ValueType.STRING){

                ComparableVersion version1 = new ComparableVersion(parser.parseString(b));
                ComparableVersion version2 = new ComparableVersion(parser.parseString(a));
                // True when b orders after a, e.g. b="1.10", a="1.9".
                stack.push(parser.encodeBoolean(version1.compareTo(version2) == 1 ));
                }else{
                    stack.push(parser.encodeBoolean(false));
                }
            }
        });

        this.parser.addOperator("semverGte", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> stack) {
                String b = stack.pop();
                String a = stack.pop();
                if(Parser.ValueType.detectType(b) == Parser.ValueType.STRING && Parser.ValueType.detectType(a) == Parser.ValueType.STRING){

                ComparableVersion version1 = new ComparableVersion(parser.parseString(b));
                ComparableVersion version2 = new ComparableVersion(parser.parseString(a));
                int result = version1.compareTo(version2);
                // Equal versions such as b="3.1" and a="3.1.0" compare as 0 and push true.
                stack.push(parser.encodeBoolean(result == 1 || result == 0));
                }else{
                    stack.push(parser.encodeBoolean(false));
                }
            }
        });
    }

}
