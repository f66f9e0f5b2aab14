/*
 * String constants naming app modules, such as home, passport and mine.
 */
package org.velreren.net;

public interface IModules {

    String HOME = "home";

    /**
     * 会员
     */
    String VIP_CATEGORY = "vip_category";

    String PASSPORT = "passport";

    /**
     * 我的
     */
    String MINE = "mine";

}
