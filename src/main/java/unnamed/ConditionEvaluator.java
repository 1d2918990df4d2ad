/*
 * Evaluates a condition string to a boolean with an operator-precedence parser. evaluate scans the
 * expression and pushes each operand, which readWord and evaluateToken turn into an int, onto
 * valueStack. It drives operatorStack by looking up the stack top and the incoming operator in
 * precedenceTable. Operands read game state (choice, result, money, party stats) or Assets flags,
 * and the final value counts as true when above zero. Both stacks, position and expression are
 * instance state reset by each evaluate call, so one instance handles one expression at a time.
 */
package unnamed;

public final class ConditionEvaluator {
    private IntStack valueStack;
    // Operator precedence table: '<' shift, '=' match brackets, '>' reduce, 'E' syntax error
    private final byte[][] precedenceTable;
    private int position;
    /**
     * Index of the last character, expr.length() - 1; a position past it means the input is used
     * up.
     */
    private int lastIndex;
    public Game game;
    private final String operatorChars;
    private IntStack operatorStack = new IntStack(20);
    private String expression;

    public ConditionEvaluator(Game game) {
        valueStack = new IntStack(20);
        // Characters that end an operand in readWord; any character not in this string starts or
        // continues an operand.
        operatorChars = "><=&|!()#";
        // Rows are indexed by the operator on top of operatorStack and columns by the incoming
        // operator, both by their position in operatorChars, as looked up in evaluate.
        precedenceTable = new byte[][]{{62, 62, 62, 62, 62, 60, 60, 62, 62}, {62, 62, 62, 62, 62, 60, 60, 62, 62}, {60, 60, 62, 60, 60, 60, 60, 62, 62}, {60, 60, 62, 62, 62, 60, 60, 62, 62}, {60, 60, 62, 62, 62, 60, 60, 62, 62}, {62, 62, 62, 62, 62, 62, 60, 62, 62}, {60, 60, 60, 60, 60, 60, 60, 61, 69}, {62, 62, 62, 62, 62, 62, 69, 62, 62}, {60, 60, 60, 60, 60, 60, 60, 69, 61}};
        this.game = game;
    }

    /**
     * Reads a token of every character up to the next operator and leaves position on the next
     * character. The first character is read before the bound check, so call this only while
     * position is within the expression.
     */
    private int readWord() {
        int start = this.position;
        // Example: for "money>5" from position 0 the loop stops at '>' with position 5, so the
        // token spans 0 to 5 and the next evaluate round sees '>'.
        for (char ch = expression.charAt(this.position); this.position <= lastIndex && operatorChars.indexOf(ch) < 0; ) {
            ++this.position;
            if (this.position > lastIndex) {
                break;
            }
            ch = expression.charAt(this.position);
        }
        return evaluateToken(expression, start, this.position);
    }

    private int evaluateToken(String tokenStr, int offset, int end) {
        // event[n] and item[a,b] yield 1 or 0. choice, result and money read game, and
        // status[k] reads a stat of party member 0. Anything else is parsed as a number. Prefixes
        // match only at offset.
        if (tokenStr.indexOf("event[", offset) == offset) {
            // 6 is the length of "event["; the id runs from there to the first ']' after it.
            offset += 6;
            int eventId = GameUtil.parseNumber(tokenStr, offset, tokenStr.indexOf(']', offset));

            if (Assets.hasEvent(eventId)) {
                return 1;
            } else {
                return 0;
            }
        }

        if (tokenStr.indexOf("item[", offset) == offset) {
            // For "item[3,2]" at offset 0: start is 5, commaPos 6 and end2 8, so the first number
            // spans 5 to 6 and the second spans 7 to 8.
            int start = offset + 5;
            int end2 = tokenStr.indexOf(']', start);
            int commaPos = tokenStr.indexOf(",", start);

            if (Assets.hasItem(GameUtil.parseNumber(tokenStr, start, commaPos), GameUtil.parseNumber(tokenStr, commaPos + 1, end2))) {
                return 1;
            } else {
                return 0;
            }
        }

        // Any token that starts with "choice" returns game.choice whatever follows inside the
        // token; the same holds for result and money.
        if (tokenStr.indexOf("choice", offset) == offset) {
            return game.choice;
        }

        if (tokenStr.indexOf("result", offset) == offset) {
            return game.result;
        }

        if (tokenStr.indexOf("money", offset) == offset) {
            return game.money;
        }

        if (tokenStr.indexOf("status[", offset) == offset) {
            offset += 7;
            int index = GameUtil.parseNumber(tokenStr, offset, tokenStr.indexOf(']', offset));

            // Indices 0 to 4 each map to one fixed getStat call on the first party member; any
            // other index yields -1.
            if (index == 0) {
                return ((Fighter) game.party.elementAt(0)).getStat(3, 0);
            } else if (index == 1) {
                return ((Fighter) game.party.elementAt(0)).getStat(6, 3);
            } else if (index == 2) {
                return ((Fighter) game.party.elementAt(0)).getStat(7, 3);
            } else if (index == 3) {
                return ((Fighter) game.party.elementAt(0)).getStat(10, 3);
            } else if (index == 4) {
                return ((Fighter) game.party.elementAt(0)).getStat(8, 3);
            } else {
                return -1;
            }
        }

        // Only this plain-number case uses end; the bracket forms find their own closing ']'.
        return GameUtil.parseNumber(tokenStr, offset, end);
    }

    public final boolean evaluate(String expr) {
        this.expression = expr;
        this.position = 0;

        this.lastIndex = expr.length() - 1;
        valueStack.clear();
        operatorStack.clear();
        // Sentinel '#'. Evaluation ends once input is exhausted and only this remains on the stack.
        operatorStack.push('#');

        char opChar;
        int opIndex;

        while (true) {
            // Checked before a character is read, so the loop ends only when the input is used up
            // and every operator has been reduced down to the sentinel.
            if (position > this.lastIndex && operatorStack.peek() == '#') {
                return valueStack.pop() > 0;
            }

            if (position <= this.lastIndex) {
                opChar = expression.charAt(position);
            } else {
                // A virtual '#' past the end makes the operators still on the stack get reduced.
                opChar = '#';
            }

            if ((opIndex = this.operatorChars.indexOf(opChar)) < 0) {
                // readWord advances position itself, so the next round starts at the character
                // after the operand.
                valueStack.push(readWord());
            } else {
                // operatorStack holds chars as ints, so indexOf finds the row by character code.
                int action = this.precedenceTable[this.operatorChars.indexOf(operatorStack.peek())][opIndex];
                switch (action) {
                    case '<':
                        operatorStack.push(opChar);
                        ++position;
                        break;
                    case '=':
                        // Pops the matching bracket and consumes the incoming character without
                        // pushing it.
                        operatorStack.pop();
                        ++position;
                        break;
                    case '>':
                        // Reduce leaves position alone: the same incoming operator is compared
                        // again with the new stack top, so several reductions can happen before it
                        // is pushed.
                        int op = operatorStack.pop();
                        int right = 0;
                        // '!' takes a single operand, so right stays 0 and left holds that
                        // operand.
                        if (op != '!') {
                            right = valueStack.pop();
                        }

                        int left = valueStack.pop();
                        // Every result is 0 or 1.
                        switch (op) {
                            case '!':
                                left = left > 0 ? 0 : 1;
                                break;
                            case '&':
                                left = left > 0 && right > 0 ? 1 : 0;
                                break;
                            case '<':
                                left = left < right ? 1 : 0;
                                break;
                            case '=':
                                left = left == right ? 1 : 0;
                                break;
                            case '>':
                                left = left > right ? 1 : 0;
                                break;
                            case '|':
                                left = left <= 0 && right <= 0 ? 0 : 1;
                        }

                        valueStack.push(left);
                        break;
                    case 'E':
                        // A syntax error makes the whole condition false instead of throwing.
                        return false;
                }
            }
        }
    }
}
