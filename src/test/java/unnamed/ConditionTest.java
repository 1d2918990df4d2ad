/*
 * Checks ConditionEvaluator on strings of 0 and 1, on comparisons and on game words, building a
 * fresh Harness for each test.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConditionTest {
    @Test
    public void operatorsFollowTheirPrecedenceAndParentheses() {
        ConditionEvaluator c = new Harness().game.conditions;
        // Read left to right, this is (1|0)&0 = 0; ranking & above | would have given 1.
        assertFalse("& and | go left to right", c.evaluate("1|0&0"));
        assertTrue(c.evaluate("1|(0&0)"));
        assertTrue("! binds before &", c.evaluate("!0&1"));
        assertFalse(c.evaluate("!(0|1)"));
        assertTrue("comparisons before & and |", c.evaluate("3>2&2<3"));
        // This is read as 0=(1&0), that is 0=0, so the result is true.
        assertTrue("= binds last", c.evaluate("0=1&0"));
        assertFalse(c.evaluate("0"));
    }

    @Test
    public void unmatchedParenthesesReachTheErrorCell() {
        ConditionEvaluator c = new Harness().game.conditions;
        // Each string has an unmatched parenthesis, and each evaluates to false.
        assertFalse(c.evaluate("(1"));
        assertFalse(c.evaluate("1)"));
        assertFalse(c.evaluate("((1)"));
    }

    @Test
    public void wordsReadTheGame() {
        Harness h = new Harness();
        ConditionEvaluator c = h.game.conditions;
        h.game.money = 150;
        assertTrue(c.evaluate("money>100&!event[3]"));
        Assets.events[3] = true;
        assertFalse(c.evaluate("money>100&!event[3]"));
        Assets.addItem(1, 2);
        // Holding 2 of item 1 satisfies item[1,2] but not item[1,3].
        assertTrue(c.evaluate("item[1,2]"));
        assertFalse(c.evaluate("item[1,3]"));
        h.game.choice = 2;
        h.game.result = 1;
        assertTrue(c.evaluate("(choice=2)&(result=1)"));
        assertTrue("status[0] is the first member's hp", c.evaluate("status[0]=60"));
        assertFalse("an unknown status index", c.evaluate("status[9]"));
    }

    /**
     * The timeout makes a parser that never finishes fail the test instead of hanging the run.
     */
    @Test(timeout = 10000)
    public void aWordRunsToTheNextOperatorSoSpacesAndSignsAreRead() {
        Harness h = new Harness();
        h.game.money = 150;
        assertTrue(h.game.conditions.evaluate("money > 100"));
        // -1 after > is read as a number, so 0 > -1 is true.
        assertTrue(h.game.conditions.evaluate("0>-1"));
    }
}
