package com.renvaro.controller.cloud.api

/**
  * Minimal marker trait for data that are provided during the device provisioning process.
  */
trait ProvisionedData
