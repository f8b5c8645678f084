package com.elvoto.enshop.utils;

import com.prisazo.model.OrderVO;

import java.util.List;

/**
 * Rows of the DISPATCHED and PICKUP order list, shown like those of the other order lists.
 */
public class DispatchPickupAdapter extends NewOrderAdapter {

    public DispatchPickupAdapter(List<OrderVO> orderVOS) {
        super(orderVOS);
    }
}
