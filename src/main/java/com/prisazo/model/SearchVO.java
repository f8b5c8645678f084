/*
 * Holds a search entry's keys with the inventory, business and category it belongs to, as a Lombok
 * bean with a builder.
 */
package com.prisazo.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

import java.util.UUID;

/**
 * SearchVO - DTO to represents the search key details.
 */

@Data
@Builder
@ToString
@AllArgsConstructor
public class SearchVO {

	private UUID searchItemId;
	private String searchKeys;
	private UUID inventoryId;
	private UUID businessId;
	private UUID categoryId;

	public SearchVO() {
	}
}
