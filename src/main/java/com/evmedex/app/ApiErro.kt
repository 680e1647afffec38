package com.evmedex.app

/** Erro vindo da API, com o status HTTP. */
class ApiErro(msg: String, val status: Int) : Exception(msg)
