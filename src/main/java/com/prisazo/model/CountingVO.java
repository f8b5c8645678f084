/*
 * Lombok-generated value object holding order counts and amounts for one business over a date
 * range, filled via builder or setters.
 */
package com.prisazo.model;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Data
public class CountingVO {

    private String fromDate;
    private String toDate;
    /**
     * Counts are held as text, so callers must parse them before doing arithmetic.
     */
    private String totalOrders;
    private UUID businessID;
    private String accepted;
    private String rejected;
    private String delivered;
    private String pending;
    private Double totalPaidAmount;
    private Double totalBilledAmout;
}
