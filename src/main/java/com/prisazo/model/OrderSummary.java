/*
 * Lombok-generated holder that groups order records and per-business amount entries with their
 * totals.
 */
package com.prisazo.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OrderSummary {
    private List<OrderVO> orderListForDeliveryBoy;
    private List<SummaryBusiness> listOfBusinessNameAmount;
    /**
     * The count is stored as text, not as a number.
     */
    private String count;
    private double paidAmount;
}
