/*
 * Checks that Outcome parses long and short names and falls back to UNKNOWN while keeping the bad
 * text. It also checks that derive adds a comment while keeping the kind.
 */
package pcms2.services;

import static org.junit.Assert.*;

import org.junit.Test;

public class OutcomeTest {
    @Test
    public void parsesNamesAndDerivesComments() {
        assertSame(Outcome.WRONG_ANSWER, Outcome.parse("wrong-answer"));
        assertSame(Outcome.WRONG_ANSWER, Outcome.parse("WA"));
        Outcome unknown = Outcome.parse("bogus");
        assertTrue(unknown.is(Outcome.UNKNOWN));
        assertEquals("unknown (bogus)", unknown.toString());

        // Deriving twice keeps only the last comment, giving time-limit-exceeded (very slow), and
        // the result still matches its base kind.
        Outcome derived = Outcome.TL.derive("slow").derive("very slow");
        assertTrue(derived.is(Outcome.TIME_LIMIT_EXCEEDED));
        assertFalse(derived.is(Outcome.ACCEPTED));
        assertEquals("TL", derived.getShortName());
        assertEquals("time-limit-exceeded (very slow)", derived.toString());
        assertEquals("accepted", Outcome.OK.toString());
    }
}
