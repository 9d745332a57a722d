/*
 * The plain load parameters, with nothing beyond the shared base fields.
 */
package com.velsavio.madsandroidsdk.parameters

class AdLoadParameters : AAdLoadParameters()
