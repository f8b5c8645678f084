/*
 * Lombok data holder pairing one order header with its detail lines, so both travel together as
 * one object.
 */
package com.prisazo.model;

import java.util.List;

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
public class InventoryOrderVO {
    private OrderVO orderVO;

    private List<OrderDetailsVO> orderDetailsVOs;
}
