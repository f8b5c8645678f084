/*
 * Lombok-generated request holder naming a delivery person by UUID, a status text and a date
 * range.
 */
package com.prisazo.model;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class OrderSummaryRequestVO {
    private UUID deliverypersonid;
    private String status;
    /**
     * Both dates are plain strings, and this class does not check their format.
     */
    private String fromDate;
    private String toDate;
}
