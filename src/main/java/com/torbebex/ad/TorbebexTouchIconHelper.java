package com.torbebex.ad;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the touch-icon ad shared by every TorbebexTouchIconAdView of the app: the categories
 * read once, and which category and icon show now.
 */
public class TorbebexTouchIconHelper {
	public static boolean isFirst = true;
	public static List<TorbebexTouchIconAdInfo> torbebexTouchIconAdInfoList = new ArrayList<TorbebexTouchIconAdInfo>();
	public static int adsCnt = 0;
	public static int adsRolling = 0;
	public static int randomIcon = 0;
}
