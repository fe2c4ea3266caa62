package com.calvinor.android.atrain.model;

/**
 * A station: its name, 12306 telecode and its short and full pinyin in upper case. Stations sort
 * by short pinyin, then full pinyin.
 */
public class Station implements Comparable<Station> {

    private final String name;
    private final String code;
    private final String spinyin;
    private final String fpinyin;

    public Station(String name, String code, String spinyin, String fpinyin) {
        this.name = name;
        this.code = code;
        this.spinyin = spinyin;
        this.fpinyin = fpinyin;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getSpinyin() {
        return spinyin;
    }

    public String getFpinyin() {
        return fpinyin;
    }

    @Override
    public int compareTo(Station other) {
        int order = spinyin.compareTo(other.spinyin);
        return order != 0 ? order : fpinyin.compareTo(other.fpinyin);
    }
}
