/*
 * Standalone routines that call a licensing REST API through ChariotRestClient, where main claims
 * at a fixed endpoint. license posts a JSON body read from a local file, while claimLicense and
 * releaseLicense send PUT and DELETE to the same node URL on a given host. Each builds its own
 * client with JSON:API content and accept types. Each prints the result and only prints stack
 * traces on failure, so callers never see an error.
 */
package com.valsaria.chariot.license.impl;

import com.valsaria.chariot.api.model.ChariotRestClient;
import com.valsaria.common.util.exception.NotFoundCirrusException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class KeygenLicenseService {
	public static void main(String[] args) {
		claimLicense("203.0.113.10:6349");
	}
	
	

	public static void license() {
		ChariotRestClient client = new ChariotRestClient();
		client.setContentType("application/vnd.api+json");
		client.setAcceptHeader("application/vnd.api+json");
		client.setAuthorizationHeader("Bearer <activation-token>");

		Path filePath = Paths.get("/tmp/data.json");
		// Stays null if the file cannot be read, and the POST below still runs with that null
		// body.
		String jsonBody = null;

		try {
			// Read JSON data from the file
			jsonBody = Files.readString(filePath);
			System.out.println("JSON data:\n" + jsonBody);
		} catch (IOException e) {
			System.err.println("Error reading JSON file: " + e.getMessage());

		}
		
		String url = "https://api.keygen.sh/v1/accounts/00000000-0000-0000-0000-000000000000/machines";

		String result;
		try {
			result = client.execute(client.createHttpPost(url, jsonBody, null));
			System.out.println("Result: " + result);
		} catch (NotFoundCirrusException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	public static void claimLicense(String endpoint) {
		ChariotRestClient client = new ChariotRestClient();
		client.setContentType("application/vnd.api+json");
		client.setAcceptHeader("application/vnd.api+json");
		
		// Takes endpoint in host:port form, as main passes it, and always calls over plain HTTP.
		String url = "http://" + endpoint + "/v1/nodes/00000000-0000-0000-0000-000000000000";

		String result;
		try {
			result = client.execute(client.createHttpPut(url));
			System.out.println("Result: " + result);
		} catch (NotFoundCirrusException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	public static void releaseLicense(String endpoint) {
		ChariotRestClient client = new ChariotRestClient();
		client.setContentType("application/vnd.api+json");
		client.setAcceptHeader("application/vnd.api+json");
		
		// Same node URL as claimLicense; only the method differs, DELETE instead of PUT.
		String url = "http://" + endpoint + "/v1/nodes/00000000-0000-0000-0000-000000000000";

		String result;
		try {
			result = client.execute(client.createHttpDelete(url));
			System.out.println("Result: " + result);
		} catch (NotFoundCirrusException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
