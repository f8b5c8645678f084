/*
 * Carries one order's buyer, delivery associate, business, address, amounts, status and audit
 * fields as a Lombok-generated bean with accessors, equals/hashCode, toString and a builder;
 * Jackson reads and writes it through those accessors.
 */
package com.prisazo.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

import java.util.Date;
import java.util.UUID;

/**
 * OrderVO - DTO to represents the order details.
 */

@AllArgsConstructor
@Builder
@ToString
@Data
public class OrderVO {
	
	private UUID orderId;
	private UUID buyerId;
	private UUID deliveryAssociateId;
	private UUID businessId;
	private UUID addressId;
	private String imageURL;
	private String additionalinstruction;
	/**
	 * Jackson writes and parses each date field as text in the same layout that Date.toString
	 * produces, so input in any other layout fails to parse.
	 */
	@JsonFormat(pattern="EEE MMM dd HH:mm:ss z yyyy")
	private Date createdDate;
	private String createdBy;
	@JsonFormat(pattern="EEE MMM dd HH:mm:ss z yyyy")
	private Date updateDate;
	private String updateBy;
	@JsonFormat(pattern="EEE MMM dd HH:mm:ss z yyyy")
	private Date delivaryTime;
	private String status;
	private String cancelReason;
	private Double billedAmount;
	private Double paidAmount;
	private String billImageURl;
	private String messageType;
	private String message;
	private String orderNumber;
	private String orderType;

	/**
	 * Declaring the all-args constructor removes Java's implicit no-arg one, so it is restated
	 * here for Jackson and plain bean creation.
	 */
	public OrderVO() {
	}
}
