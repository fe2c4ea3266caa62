package com.calvinor.android.atrain.model;

import java.util.ArrayList;

/**
 * The recent searches, newest first.
 */
public class SearchHistories extends ArrayList<SearchHistory> {

    private static final long serialVersionUID = 1L;
}
