/*
 * Describes one line of an order, tying an inventory item to an order with its charges; Lombok
 * supplies accessors, constructors and builder.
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
public class OrderDetailsVO {
    private UUID orderId;
    private UUID inventoryId;
    /**
     * Quantity and all amounts are strings, so nothing here checks that they are numeric.
     */
    private String quantity;
    private String totalAmount;
    private String deliveryCharge;
    private String discount;
    private UUID detailsId;
    private String productAmount;

}
