package com.fenroren.tsugunai;

public class Const {
    // Sponsor tier keys, lowest first: tier n (counted from 1) is Tiers[n-1].
    public static final String[] Tiers = {"bronze", "silver", "gold", "platinum"};
}
