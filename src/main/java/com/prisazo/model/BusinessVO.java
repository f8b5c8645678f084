/*
 * Mutable value object for one business record: identifiers, name, contact details, type and
 * address, with Lombok-generated accessors and builder.
 */
package com.prisazo.model;

import com.prisazo.model.type.BusinessType;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@Builder
@NoArgsConstructor
public class BusinessVO {

    /**
     * All-args constructor parameters follow field declaration order.
     */
    private UUID businessId ;
    private UUID userId ;
    private String businessName ;
    private String contactPerson ;
    private BusinessType businessType ;
    private String contactMobile ;
    private String businessAddress ;
}
