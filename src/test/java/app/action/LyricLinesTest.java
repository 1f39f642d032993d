/*
 * Plain JUnit tests of LyricLines.parse covering timed LRC lines, enhanced per-word timing and
 * plain untimed text.
 */
package app.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LyricLinesTest {

    @Test
    public void lrcLinesAreSortedShiftedByTheOffsetAndRepeatedPerStamp() {
        LyricLines l = LyricLines.parse("[ti:歌名]\n[offset:+500]\n[00:12.5][01:02.00]副歌\n[00:03.120]第一句\n\n无时间的行\n");
        // Worked: the +500 offset is subtracted, so 00:03.120 becomes 3120−500=2620 and 00:12.5
        // becomes 12500−500=12000, the ".5" counting as half a second. 01:02.00 becomes
        // 62000−500=61500. Lines are sorted by time, and a line with two stamps appears twice; the
        // metadata, blank and untimed lines are dropped.
        assertArrayEquals(new long[]{2620, 12000, 61500}, l.times);
        assertArrayEquals(new String[]{"第一句", "副歌", "副歌"}, l.texts);
        assertTrue(l.isValid());
        assertFalse(l.hasWordTiming());
    }

    @Test
    public void enhancedLrcGivesEachWordItsStartEndAndPosition() {
        LyricLines l = LyricLines.parse("[00:01.00]<00:01.00>你<00:01.50>好 <00:02.00>吗<00:02.40>");
        assertEquals("你好 吗", l.texts[0]);
        // Each word runs from its own tag to the next, so the last word ends at the trailing 02.40
        // tag.
        assertArrayEquals(new long[]{1000, 1500, 2000}, l.wordTimes[0]);
        assertArrayEquals(new long[]{1500, 2000, 2400}, l.wordEnds[0]);
        // These are start positions in the joined text: 你 at 0, 好 at 1, then 吗 at 3, because the
        // space sits at 2.
        assertArrayEquals(new int[]{0, 1, 3}, l.charIndices[0]);
        assertTrue(l.hasLine(0));
    }

    @Test
    public void textWithoutTagsBecomesUntimedLines() {
        LyricLines l = LyricLines.parse("第一行\r\n第二行");
        assertArrayEquals(new String[]{"第一行", "第二行"}, l.texts);
        // Without stamps every line gets time −1, which makes isValid false. Lines split on \r\n
        // as well, and null input yields an empty result.
        assertArrayEquals(new long[]{-1, -1}, l.times);
        assertFalse(l.isValid());
        assertNull(l.wordTimes[0]);
        assertTrue(LyricLines.parse(null).isEmpty());
    }
}
