package com.fenvevo.merchant.controllers;

/**
 * Created once by CoreState and handed out by its getter.
 */
public class PaymentController {
}
