// Stand-in for the maker's oneringandroid library (not served): an HTTP response; a null code means no response came.
package com.velsavio.oneringandroid.network

class HttpResponse(val responseCode: Int?, val content: String?)
