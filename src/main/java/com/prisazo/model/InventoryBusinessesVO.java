/*
 * Lombok data holder linking a business, a category and an inventory entry by UUID, built via
 * builder, no-arg or all-args constructor.
 */
package com.prisazo.model;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@ToString
@Builder
@Data
public class InventoryBusinessesVO {
    private UUID businessId;
    private UUID categoryId;
    private UUID inventoryId;
    private UUID inventoryBusinessID;

}
