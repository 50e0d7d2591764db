/*
 * Registers four operators on an expression parser so experiment conditions can split users by
 * hash, test target groups and check paired links. Each handler pops its string-encoded arguments
 * from the operand stack, decodes them with the parser and pushes one encoded result. Target
 * groups come from the repository and pairing from the link archiver given to the constructor; the
 * operators exist on the parser only after extend has run.
 */
package io.rollout.experiments;

import io.rollout.flags.models.TargetGroupModel;
import io.rollout.hashing.MD5;
import io.rollout.roxx.Parser;

import java.util.Stack;

public class RoxxExperimentsExtensions {

    private Parser parser;
    private TargetGroupsRepository targetGroupsRepository;
    private TargetGroupLinkArchiver linkArchiver;

    public RoxxExperimentsExtensions(Parser parser, TargetGroupsRepository targetGroupsRepository, TargetGroupLinkArchiver linkArchiver ) {
        this.parser = parser;
        this.targetGroupsRepository = targetGroupsRepository;
        this.linkArchiver = linkArchiver;
    }

    public void extend() {
        parser.addOperator("mergeSeed", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> operands) {
                String s1 = parser.parseString(operands.pop());
                String s2 = parser.parseString(operands.pop());
                // The first popped operand comes first, so popping "a" then "b" pushes "a.b".
                operands.push(parser.encodeString(String.format("%s.%s", s1, s2)));
            }
        });

        parser.addOperator("isInPercentage", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> operands) {
                double target = parser.parseDouble(operands.pop());
                // Masking keeps the hash as an unsigned 32-bit value from 0 to 4294967295, so an
                // int hash of -1 becomes 4294967295.
                double result = MD5.hashAsInt(parser.parseString(operands.pop())) & 0xFFFFFFFFL;
                double inputUpperLimit = Math.pow(2,32) -1;
                // Dividing by 2^32-1 maps the hash onto 0..1; a hash of 2147483647 gives about
                // 0.49999, which passes a target of 0.5.
                double split = result / inputUpperLimit;
                boolean value = split <= target;
                operands.push(parser.encodeBoolean(value));
            }
        });

        parser.addOperator("isInTargetGroup", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> operands) {
                String id = parser.parseString(operands.pop());
                TargetGroupModel targetGroup = targetGroupsRepository.getTargetGroupById(id);
                // An unknown group id evaluates to false instead of failing the expression.
                if (targetGroup == null) {
                    operands.push(parser.encodeBoolean(false));
                    return;
                }
                String condition = targetGroup.getCondition();
                // The group's own condition is evaluated by the same parser, so it can use these
                // operators too.
                operands.push(parser.encodeBoolean(parser.evaluateExpressionToBool(condition)));
            }
        });

        parser.addOperator("isTargetGroupPaired", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack<String> operands) {
                String id = parser.parseString(operands.pop());
                operands.push(parser.encodeBoolean(linkArchiver.isTargetGroupLinkPairedWith(id)));
            }
        });
    }
}
