/*
 * Mutable holder of one MyBaseBean, which stays null until assigned.
 */
package com.leo.bus.model;

import com.leo.privacyshare.base.MyBaseBean;

public class BeanHolder {
    public MyBaseBean bean;
}
