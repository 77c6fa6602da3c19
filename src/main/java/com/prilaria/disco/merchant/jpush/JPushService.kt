/*
 * Extends the JPush SDK's JCommonService without adding behavior.
 */
package com.prilaria.disco.merchant.jpush

import cn.jpush.android.service.JCommonService

class JPushService : JCommonService()
