/*
 * Holds one text value per order status, from new through delivered; Lombok generates accessors,
 * builder and constructors.
 */
package com.prisazo.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@Builder
@NoArgsConstructor
public class CountingOrderVO {

    private String newOrder ;
    private String confirmed ;
    private String dispatched ;
    private String pickUp ;
    private String delivered ;

}
