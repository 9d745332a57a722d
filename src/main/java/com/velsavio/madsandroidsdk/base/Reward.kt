/*
 * Name and amount of the reward a rewarded video grants.
 */
package com.velsavio.madsandroidsdk.base

data class Reward(val name: String, val amount: Int)
