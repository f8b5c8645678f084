/*
 * Carries one user's postal address with recipient name and phone; Lombok supplies accessors,
 * equality, a builder and constructors.
 */
package com.prisazo.model;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserAddressVO {

	private UUID addressId;
	private UUID userId;
	private String buyerName;
	private String contactNumber;
	private String doorNumber;
	private String streetName;
	private String landmark;
	private String area;
	private String city;
	private String state;
	/**
	 * Primitive int, so an unset pin code reads as 0, not null.
	 */
	private int pinCode;
}
