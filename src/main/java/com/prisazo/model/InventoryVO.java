/*
 * Holds one inventory item's product text, pricing and image fields, plus UUID identifiers, with
 * Lombok-generated accessors, constructors and builder.
 */
package com.prisazo.model;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class InventoryVO {
    private UUID inventoryId;
    private String productName;
    private String productLabel;
    private String productDescription;
    /**
     * Discount and price are plain strings, so callers must parse them before doing any
     * arithmetic.
     */
    private String productDiscount;
    private String productPrice;
    private String productImage;
    private String productImageURL;
    private UUID businessId;
    private UUID categoryId;
    private String searchKeys;



}
