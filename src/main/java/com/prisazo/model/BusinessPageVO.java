/*
 * Carries a page of businesses and address records plus page and item totals; Lombok generates
 * accessors, builder and constructors.
 */
package com.prisazo.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@Builder
@NoArgsConstructor
public class BusinessPageVO {

    private List<BusinessVO> businessVOs ;
    private List<UserAddressVO> addressVOs ;
    private int totalnumberOfPages ;
    private int totalNumberOfItems ;
}
