package com.valsaria.common.azure.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The marketplace plan of an Azure VM, as the instance metadata service gives it under
 * compute/plan. A VM without a plan has empty strings here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VmInstancePlan {

	@JsonProperty("product")
	private String product;

	@JsonProperty("publisher")
	private String publisher;

	public VmInstancePlan() {
	}

	public String getProduct() {
		return product;
	}

	public String getPublisher() {
		return publisher;
	}
}
