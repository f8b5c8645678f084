/*
 * Pairs a business name with a paid amount; Lombok generates accessors, equality, a builder and
 * constructors.
 */
package com.prisazo.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SummaryBusiness {

	private String businessName;
	private Double paidAmount;
}
