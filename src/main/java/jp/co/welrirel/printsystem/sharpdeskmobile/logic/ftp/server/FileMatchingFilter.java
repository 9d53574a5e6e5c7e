/*
 * Tests one file name for File.list against a shell-style pattern: '*' spans any run, '?' one
 * character, '[...]' a set with '^' negation and ranges, and any other character matches itself.
 * The whole name must be consumed.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import java.io.File;
import java.io.FilenameFilter;

class FileMatchingFilter implements FilenameFilter {
	
	/**
	 * Package-visible so FileMatchingPattern can fall back to the raw segment text.
	 */
	final char[] patt;
	private final int pl;
	
	public FileMatchingFilter(String p) {
		patt = p.toCharArray();
		pl = patt.length;
	}
	
	@Override
	public boolean accept(File dir, String name) {
		return match(name.toCharArray(), 0, 0);
	}
	
	/**
	 * Advances pattern index px and name index sx together, recursing only for '*', which tries
	 * the rest of the pattern at each later start. For "*.pdf" against "a.pdf", the try at 0 fails
	 * and the try at 1 succeeds.
	 */
	private boolean match(char[] sbuf, int sx, int px) {
		while (px < pl) {
			char pc = patt[px++];
			switch (pc) {
			case '*':
				do {
					int srx = sx+1;
					if (match(sbuf, sx, px)) {
						return true;
					}
					if (srx > sbuf.length) {
						return false;
					}
					sx = srx;
				} while (true);
			case '?':
				break;
			case '[':
				if (sx >= sbuf.length) {
					return false;
				}
				char sc = sbuf[sx];
				
				boolean negated = false, initial = true;
				int last = -1, startR = -1;
				
				scan: while (true) {
					if (px >= pl) {
						return false;
					}
					
					char c = patt[px++];
					
					if (c == '^' && initial && !negated) {
						negated = true;
						continue;
					}
					
					if (c == ']' && !initial) {
						// end of a set that did not match
						if (!negated) {
							return false;
						}
						px--;
						break scan;
					}
					
					// A '-' after a literal makes the next character a range end, so "[a-c]" hits
					// 'b' because 'a' <= 'b' <= 'c'.
					if (c == '-' && last > 0) {
						startR = last;
						continue;
					}
					
					boolean hit = startR < 0
							? c == sc
							: startR <= sc && sc <= c;
					
					if (hit) {
						if (negated) {
							return false;
						}
						px--;
						break scan;
					}
					
					last = startR < 0 ? c : -1;
					startR = -1;
					initial = false;
				}
				
				// skip the rest of the set up to and including the closing ']'
				if (initial) {
					// A hit on the first set character leaves px on it; stepping past it stops a
					// leading literal ']' from ending the skip.
					px++;
				}
				while (px < pl && patt[px] != ']') {
					px++;
				}
				px++;
				break;
			default:
				if (sx >= sbuf.length || sbuf[sx] != pc) {
					return false;
				}
			}
			sx++;
		}
		return sx==sbuf.length;
	}
}
