/*
 * Exposes only getSeq for each ad slot that has no material.
 */
package com.tencent.tads.main;

/**
 * 没有物料的广告位(空单)
 */
public interface ITadEmptyItem {
    int getSeq();
}
