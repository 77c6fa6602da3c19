/*
 * Declares CustomSectionAdapter as an empty class with no members.
 */
package com.prilaria.disco.merchant.ui.goods

class CustomSectionAdapter
