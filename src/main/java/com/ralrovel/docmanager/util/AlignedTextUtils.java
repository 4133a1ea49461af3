/*
 * Pads short text with full-width spaces (U+3000) so it spans wordSize character widths, justified
 * at both ends. formatStr inserts the spaces, and formatText narrows them with ScaleXSpan so the
 * total width comes out to wordSize.
 */
package com.ralrovel.docmanager.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;

/**
 * 根据字符个数，保持姓名对齐显示
 */
public class AlignedTextUtils {
	
	private static String splitChar = "\u3000";// 填充的空格
	
	private static String formatStr(String val, int wordSize) {
		String result = "";
		if (TextUtils.isEmpty(val)) {
			result = "";
		} else {
			int length1 = val.length();// 字符长度
			if (length1 < wordSize) {// 小于最大宽度wordSize，才进行填充
				StringBuilder builder1 = new StringBuilder(val);
				// For two characters, all padding goes between them: "AB" with wordSize 4 becomes
				// A, two spaces, B.
				if (length1 == 2) {// 姓名长度为2时，在两字之间填充 wordSize-2 个空格
					for (int k = 0; k < wordSize - length1; k++) {
						builder1.insert(1, splitChar);
					}
				} else {// 其他均需要在字与字之间填充空格。
					// Inserting from the end leaves the earlier indices unchanged. "ABC" becomes
					// "A B C" with one space per gap whatever wordSize is, and formatText scales
					// the gaps.
					for (int k = length1 - 1; k > 0; k--) {
						builder1.insert(k, splitChar);
					}
				}
				result = builder1.toString();
			} else {
				result = val;
			}
		}
		return result;
	}

	/**
	 * 指定字宽为wordSize 两端对齐,不少于wordSize个字的将不处理。
	 * @param val 要对齐的文字
	 * @param wordSize 对齐后占用的字宽
	 * @return 对齐后的文字，val为空时返回null
	 */
	public static SpannableString formatText(String val,int wordSize) {
		SpannableString spanString = null;
		if (TextUtils.isEmpty(val)) {
			spanString = null;
		} else {
			// A float length keeps the division below from truncating.
			float length = val.length();
			if (length >= wordSize) {
				spanString = new SpannableString(val);
			} else {
				String result = formatStr(val, wordSize);
				spanString = new SpannableString(result);
				if (length != 2) {// 两个字直接居中，不必两端对齐
					// 按比例缩放字与字之间填充的空格宽度
					float docu = (wordSize - length) / (length - 1);
					// In the padded text the spaces sit at the odd indices, so stepping by 2 from
					// 1 hits only them.
					for (int start = 1; start < result.length(); start += 2) {
						spanString.setSpan(new ScaleXSpan(docu), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		return spanString;
	}
}
