/*
 * Thrown by ApiClient for failed HTTP replies or an empty download body.
 */
package cn.jaltezo.app.net

class ApiException(message: String) : Exception(message)
