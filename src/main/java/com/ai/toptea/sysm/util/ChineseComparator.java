package com.ai.toptea.sysm.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders strings in Chinese (pinyin) order, word by word: the strings are split at spaces and
 * the words are compared in turn with the Chinese collator. A space thus sorts before any
 * character, which the plain collator would ignore (" b" comes before "a b").
 */
public class ChineseComparator implements Comparator<String> {

	private final Collator collator = Collator.getInstance(Locale.CHINA);

	@Override
	public int compare(String o1, String o2) {
		String[] words1 = o1.split(" ", -1);
		String[] words2 = o2.split(" ", -1);
		for (int i = 0; i < words1.length && i < words2.length; i++) {
			int result = collator.compare(words1[i], words2[i]);
			if (result != 0) {
				return result;
			}
		}
		return words1.length - words2.length;
	}
}
