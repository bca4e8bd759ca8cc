/*
 * One cart line: category, item count and unit price, with an optional display name. Only count
 * can change after creation, and productName stays null when the three-argument constructor is
 * used.
 */
package com.zenromex.unit;

/**
 * 购物车中的一项：categoryID为ProOrderCategoryCode，count为件数，price为单价
 */
public class PieceProduct {

	private String categoryID;
	private int count;
	private double price;
	private String productName;

	public PieceProduct(String categoryID, int count, double price) {
		this.categoryID = categoryID;
		this.count = count;
		this.price = price;
	}

	public PieceProduct(String categoryID, int count, double price, String productName) {
		this(categoryID, count, price);
		this.productName = productName;
	}

	public String getCategoryID() {
		return categoryID;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public double getPrice() {
		return price;
	}

	public String getProductName() {
		return productName;
	}
}
