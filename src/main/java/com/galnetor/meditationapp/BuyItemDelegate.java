/*
 * Callback that receives a chosen StoreListing to be bought.
 */
package com.galnetor.meditationapp;

public interface BuyItemDelegate {
    void BuyItem(StoreListing item);
}
