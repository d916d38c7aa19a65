/*
 * Prepares a path for regex use: a string wrapped in ^ and $ is unwrapped as a ready regex, while
 * anything else has each listed special character escaped.
 */
package lorsanor.main;

public class RegularExpressionTranslator {
	private static char[] transferredChars = {'.', '^','*','(',')','{','}',
		'[',']','?','&',':','%','-','+','$','|'};
	private static char gangChar = '\\';
	//以^开头且以$结尾的视为正则表达式，去掉首尾；否则转义其中的特殊字符
	public static String translateRegExp(String path) {
		if (path==null || "".equals(path)) {
			return path;
		} else {
			if ((path.startsWith("^")) && (path.endsWith("$"))) {
				path = path.substring(1, path.length()-1);
				return path;
			} else {
				for (int i = 0; i < path.length();) {
					char nowChar = path.charAt(i);
					for (char transferredChar : transferredChars) {
						if (nowChar == transferredChar) {
							String s1 = path.substring(0, i);
							String s2 = path.substring(i, path.length());
							// Inserts two backslash characters before the special one, so a.b
							// becomes a\\.b; the index then skips both and the character.
							path = s1 + "\\\\" + s2;
							i+=2;
							break;
						}
					}
					if (nowChar == gangChar) {
						String s1 = path.substring(0, i);
						String s2 = path.substring(i, path.length());
						path = s1 + "\\\\\\" + s2;
						i+=3;
					}
					i++;
				}
				return path;
			}
		}
	}
}
