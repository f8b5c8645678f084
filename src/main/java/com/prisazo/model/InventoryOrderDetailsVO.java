/*
 * Lombok data holder grouping order detail entries under one business UUID.
 */
package com.prisazo.model;

import java.util.List;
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
public class InventoryOrderDetailsVO {
    private UUID      businessId;
    /**
     * Stays null if the builder never sets it.
     */
    private List<OrderDetailsVO> listOrderDetailsVO;
}
