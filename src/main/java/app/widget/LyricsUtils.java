package app.widget;

import java.util.regex.Pattern;

public abstract class LyricsUtils {

	/**
	 * A label may be followed by up to 28 characters other than a colon, then a half- or
	 * full-width colon.
	 */
	public static final Pattern creditPattern = Pattern.compile("^\\s*(?:(?:词|曲)\\s*[:：]|(?:作词|作曲|填词|谱曲|编曲|制作人|制作|监制|出品|出品人|发行|统筹|企划|策划|混音|母带|缩混|录音|录音师|录音棚|和声|和音|配唱|人声|后期|吉他|贝斯|鼓|弦乐|钢琴|键盘|合成器|口琴|二胡|笛子|特别鸣谢|版权|OP|SP|ISRC|Lyrics?|Lyricist|Composer|Composed|Arrange[rd]?|Producer|Produced|Mix(?:ing|ed)?|Master(?:ing|ed)?|Record(?:ing|ed)?|Vocal)[^:：\\n]{0,28}[:：])", Pattern.CASE_INSENSITIVE);

	public static boolean isCreditLine(final String text) {
		if (text == null) return false;
		final String trimmed = text.trim();
		// Text of one character or over 80 characters never counts as a credit, even when the
		// pattern matches.
		return trimmed.length() > 1 && trimmed.length() <= 80 && creditPattern.matcher(trimmed).find();
	}

	public static boolean isWordChar(final char ch) {
		return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '\'' || ch == '\u2019';
	}

	// Moves back to the start of the word containing index, then past any opening brackets or quotes before it.
	// Returns index unchanged if the word reaches the start of the text.
	public static int findWordStart(final String text, final int index) {
		if (text == null || index <= 0 || index >= text.length()) return index;
		int start = index;
		// Both neighbours must be word characters. If index sits on a space, as in "ab cd" with
		// index 2, nothing moves.
		while (start > 0 && isWordChar(text.charAt(start - 1)) && isWordChar(text.charAt(start))) {
			start--;
		}
		if (start == 0) return index;
		// The loop stops at start > 1, so an opening bracket at position 0 is never included. For
		// "(ab", index 2 returns 1.
		while (start > 1) {
			final char prev = text.charAt(start - 1);
			if (prev == '(' || prev == '（' || prev == '[' || prev == '【' || prev == '“' || prev == '"' || prev == '《' || prev == '「') {
				start--;
				continue;
			}
			break;
		}
		return start;
	}
}
