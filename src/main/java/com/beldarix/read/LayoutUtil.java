/*
 * Static helpers for paged text layout. breakLine picks where a line ends so that closing
 * punctuation does not start the next line and Latin words or numbers stay whole. layoutJustified
 * then computes per-character x,y positions that spread the line across the full width.
 */
package com.beldarix.read;

import android.graphics.Paint;

/**
 * 排版工具集。
 */
public class LayoutUtil {

	/**
	 * 计算从pos开始的一行可容纳的字符数,避免行首出现标点及拆分英文单词/数字
	 */
	public static int breakLine(StringBuilder sb, int pos, int limit, int maxWidth,
			Paint paint) {
		// breakText returns how many characters from pos fit in maxWidth, so end is the index of
		// the first character of the next line.
		int length = paint.breakText(sb, pos, limit, true, maxWidth, null);
		int end = pos + length;
		if (end < sb.length()) {
			char ch = sb.charAt(end);
			// When the next line would start with punctuation, step back past full-width
			// punctuation and visible ASCII. The character stopped at moves down with the
			// punctuation: for "…你好" followed by "，", end lands on "好" and the line ends before
			// it.
			if (isBreakPunctuation(ch)) {
				do {
					if (--end <= pos) return length;
					ch = sb.charAt(end);
				} while (isFullWidthPunctuation(ch) || isAsciiVisible(ch));
				return end - pos;
			}
			if (isAlphanumeric(ch)) {
				do {
					// If stepping back reaches pos, the whole line is one word, so the width-based
					// length is kept.
					if (--end <= pos) return length;
				} while (isAlphanumeric(sb.charAt(end)));
				// This ends the line just after the last non-alphanumeric character, so the whole
				// word moves to the next line.
				length = end + 1 - pos;
			}
		}
		return length;
	}
	
	public static boolean isAsciiVisible(char ch) {		
		return (ch<=0x7F)&&(ch!=' ');
	}

	public static boolean isFullWidthPunctuation(char ch) {
		switch (ch) {
		case '\uff0c':
		case '\u3001':
		case '\uff1b':
		case '\uff1a':
		case '\u201c':
		case '\u201d':
		case '\u2018':
		case '\u2019':
		case '\uff01':
		case '\uff1f':
		case '\u3002':
		case '\u2026':
			return true;
		default:
			return false;
		}
	}
	
	/** 不能出现在行首的标点符号 */
	public static boolean isBreakPunctuation(char ch) {
		switch (ch) {
		case '\uff0c':
		case '\u3001':
		case '\uff1b':
		case '\uff1a':
		case '\u201c':
		case '\u201d':
		case '\u2018':
		case '\u2019':
		case '\uff01':
		case '\uff1f':
		case '\u3002':
		case '\u2026':
		case '.':
		case ';':
		case ':':
		case '!':
		case '?':
		case ',':
		case '\'':
		case '"':
			return true;
		default:
			return false;
		}
	}
	
	public static boolean isAlphanumeric(char ch) {
		if (ch >= 'a' && ch <= 'z')
			return true;
		if (ch >= 'A' && ch <= 'Z')
			return true;
		if (ch >= '0' && ch <= '9')
			return true;
		return false;
	}
	
	/**
	 * Only the ' ' character is removed, from both ends; tabs and ideographic spaces stay.
	 */
	public static void trimSpaces(StringBuilder sb){
		int length = sb.length();
		if(length>0){
			int i=-1;
			while(++i<length&&sb.charAt(i)==' '){
				
			}
			if(i>0) sb.delete(0, i);
			length = sb.length();
			if(length>0){
				int i2 = length;
				while(--i2>=0&&sb.charAt(i2)==' '){
					
				}
				if(++i2<length) sb.delete(i2, length);
			}
		}
	}
	
	public static void layoutJustified(CharSequence text, int lineWidth, Paint paint,
				float left, float y, float[] pos) {
		int textLength = text.length();
		int spanCount = 0;
		boolean lastEng = false;
		float textWidth = paint.measureText(text, 0, text.length());
		for (int i = 0; i < textLength; i++) {			
			boolean isWordPartCh = true;
			char ch = text.charAt(i);
			// ASCII other than space, plus the ideographic space, counts as part of a word.
			if(ch!='\u3000'&&(ch==' '||ch>127)) isWordPartCh = false;
			// A gap is counted before every non-word character and before the first character of
			// each word run, never inside a run. For "ab中" the only gap is before "中", giving
			// spanCount 1.
			if(i>0&&(!isWordPartCh||(isWordPartCh&&!lastEng))){
				spanCount++;
			}
			lastEng = isWordPartCh;
		}
		float x = left;
		// The width the text lacks is split equally over the gaps; pos receives x,y pairs and
		// needs at least twice text.length() slots.
		float blankWidth = (lineWidth - textWidth) / spanCount;
		int i = 0, pi = 0;
		lastEng = false;
		while (i < textLength) {
			boolean isWordPartCh = true;
			char ch = text.charAt(i);
			if(ch!='\u3000'&&(ch==' '||ch>127)) isWordPartCh = false;
			if(i>0&&(!isWordPartCh||(isWordPartCh&&!lastEng))){
				x+=blankWidth;
			}
			pos[pi]=x;pos[pi+1]=y;
			x+=paint.measureText(text, i, i+1);			
			lastEng = isWordPartCh;
			pi+=2;i++;
		}
	}

}
