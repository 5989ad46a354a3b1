/*
 * Holds a single cart count, set in the constructor and read with getNum.
 */
package com.dorrotix.mobile.cart;

public class ShopCartNumChangedEvent {
	private int num;
	
	public ShopCartNumChangedEvent(int num){
		this.num=num;
	}
	
	public int getNum(){
		return num;
	}
}
