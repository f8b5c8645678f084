/*
 * Carries one page of inventory items with page and item totals; Lombok generates accessors,
 * equals, toString, constructors and a builder.
 */
package com.prisazo.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class InventoryPageVO {
    private List<InventoryVO> inventoryVOS;
    /**
     * Lombok names accessors from the field as written, giving getTotalnumberOfPages.
     */
    private int totalnumberOfPages;
    private int totalNumberOfItems;
}
