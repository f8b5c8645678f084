/*
 * Mutable value holder for one business category; Lombok generates accessors, equality, a builder
 * and constructors.
 */
package com.prisazo.model;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@Builder
@NoArgsConstructor
public class BusinessCategoryVO {

    private UUID categoryId ;
    private String categoryDetails ;
    private UUID businessId ;
}
