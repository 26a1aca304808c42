package com.valsaria.chariot.stripe;

import com.valsaria.chariot.api.exception.StripeErrorCirrusException;
import com.valsaria.chariot.api.model.ChariotPriceInfo;
import com.valsaria.chariot.api.model.ChariotProductInfo;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.StripeConfig;
import com.valsaria.chariot.api.model.StripeConfig.PriceConfig;
import com.valsaria.chariot.api.model.StripeInvoiceStatus;
import com.valsaria.chariot.api.model.StripeItem;
import com.valsaria.chariot.api.model.StripeState;
import com.valsaria.chariot.api.model.StripeStatus;
import com.valsaria.chariot.api.model.StripeSubscriptionStatus;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.service.IStripeService;
import com.valsaria.chariot.common.util.CryptoUtils;
import com.valsaria.common.util.StringUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.Account;
import com.stripe.model.Invoice;
import com.stripe.model.InvoiceLineItem;
import com.stripe.model.Price;
import com.stripe.model.Product;
import com.stripe.model.StripeCollection;
import com.stripe.model.Subscription;
import com.stripe.model.billing.MeterEvent;
import com.stripe.model.checkout.Session;
import com.stripe.param.InvoiceCreatePreviewParams;
import com.stripe.param.PriceListParams;
import com.stripe.param.billing.MeterEventCreateParams;
import com.stripe.param.checkout.SessionCreateParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.valsaria.chariot.stripe", service = IStripeService.class, immediate = true, configurationPolicy = ConfigurationPolicy.OPTIONAL, configurationPid = "com.valsaria.chariot.stripe")
public class StripeService implements IStripeService {

	static final Logger logger = LoggerFactory.getLogger(StripeService.class);
	static final String PID = "com.valsaria.chariot.stripe";

	private static final String TEST_SUBSCRIPTION_ID = "cirrus_link_testing";
	private static final String CLOUD_SUBSCRIPTION_ID = "cloud";

	private static final String DOMAIN = "stripe";

	public static final String STATUS_ACTIVE = "active";
	public static final String STATUS_INCOMPLETE = "imcomplete";
	public static final String STATUS_PAST_DUE = "past_due";
	public static final String STATUS_TRIALING = "trialing";
	public static final String STATUS_PAUSED = "paused";
	public static final String STATUS_CANCELED = "canceled";
	public static final String STATUS_UNPAID = "unpaid";
	public static final String STATUS_INCOMPLETE_EXPIRED = "incomplete_expired";

	public static final String TYPE_RECURRING = "recurring";

	// These are "Session Custom Fields" that appear on the Stripe checkout page
	public static final String CUSTOM_FIELD_KEY_LICENSE_KEY = "licenseKey";
	public static final String CUSTOM_FIELD_LABEL_LICENSE_KEY = "Chariot License Key";

	private ObjectMapper mapper = new ObjectMapper();
	private StripeConfig stripeConfig;
	private File stripeConfigFile = new File("conf/stripe.enc");

	// 24 hrs
	private long offlineExpiredTimeout = 86400000;;
	private StripeStatus status = null;
	public IPersistenceService persistenceService;

	@Reference(target = "(name=default)")
	public void bindIPersistenceService(final IPersistenceService persistenceService) {
		logger.debug("Binding Persistence Service [{}]", persistenceService.getName());
		this.persistenceService = persistenceService;
	}

	@Activate
	void activate(ComponentContext context) throws Exception {
		logger.debug("Chariot Stripe Service ACTIVATED");

		if (stripeConfigFile.exists()) {
			try {
				String decryptedConfig = CryptoUtils.decryptFile(stripeConfigFile);
				ObjectMapper mapper = new ObjectMapper();
				stripeConfig = mapper.readValue(decryptedConfig, new TypeReference<StripeConfig>() {
				});
			} catch (Exception e) {
				logger.error("Error decrypting stripe config file: {}", stripeConfigFile.getAbsolutePath(), e);
				throw e;
			}

			// Sets the API key globally for the Stripe library, so every static Stripe call in
			// this class uses it.
			Stripe.apiKey = stripeConfig.getApiKey();

			// Initialize the persisted Stripe status
			initStripeStatus();
			// Make one test HTTP request to Stripe to prompt the persisted status to be
			// stored
			testStripeEndpoint();

		} else {
			logger.error("Stripe config file does not exist: {}", stripeConfigFile.getAbsolutePath());
			// Activation fails without the file, so the component does not come up and isReady is
			// never reached with a null config through this path.
			throw new Exception("Missing Stripe configuration file");
		}
	}

	@Modified
	void modified(Map<String, Object> config) throws Exception {
		logger.debug("Chariot Stripe Service MODIFIED");
	}

	@Deactivate
	void deactivate() {
		logger.debug("Chariot Stripe Service DEACTIVATED");
	}

	/**
	 * @return Returns <code>true</code> only if the stripe config file was loaded
	 */
	public boolean isReady() {
		return stripeConfig != null;
	}

	/**
	 * @param subscriptionId
	 * @return Returns <code>true</code> only if this is a Cloud Subscription
	 */
	public boolean isCloudSubscription(String subscriptionId) {
		return CLOUD_SUBSCRIPTION_ID.equals(subscriptionId) || TEST_SUBSCRIPTION_ID.equals(subscriptionId);
	}

	/**
	 * Return a copy of the Stripe status, with the time left until an offline
	 * status expires.
	 */
	public StripeStatus getStatus() {

		// Deep copy of stripe status
		// so we can calculate temp time left to expiration
		StripeStatus copy = new StripeStatus(status.getProperties());
		if (StripeState.OFFLINE.equals(copy.getState())) {
			
			long cur = System.currentTimeMillis();
			// Worked example: offline for 90,000,000 ms against a 86,400,000 ms timeout gives
			// -3,600,000, which is reported as 0 below. The state itself is not moved to
			// OFFLINE_EXPIRED here; only updateStripeStatus does that.
			long delta = System.currentTimeMillis() - copy.getOfflineTimestamp();
			long time = offlineExpiredTimeout - delta;
			
			logger.trace(" - Current Time: {}", cur);
			logger.trace(" - Offline Time: {}", copy.getOfflineTimestamp());
			logger.trace(" - Timeout:      {}", offlineExpiredTimeout);
			logger.trace(" - Delta:        {}", delta);
			logger.trace(" - Time Left:    {}", time);
			
			// Treat negative time as 0 time left
			copy.setTimeUntilExpired(time < 0 ? 0 : time);
		}
		return copy;
	}

	/**
	 * Look up the status of the subscription (subscriptionId).
	 * 
	 * @param subscriptionId
	 */
	public StripeSubscriptionStatus getSubscriptionStatus(String subscriptionId) throws StripeErrorCirrusException {
		try {
			// A missing ID changes the status through the disconnected path, so an ONLINE service
			// moves to OFFLINE even though Stripe was not called.
			if (subscriptionId == null || subscriptionId.isEmpty()) {
				String msg = "No Stripe subscription ID is found in the Chariot License";
				updateStripeStatus(false, msg);
				return null;
			}
			Subscription subscription = Subscription.retrieve(subscriptionId);
			if (subscription != null) {
				logger.debug("Subscription ID: " + subscription.getId());
				logger.debug("         Status: " + subscription.getStatus());
				logger.debug("       Customer: " + subscription.getCustomer());

				return new StripeSubscriptionStatus(subscription.getStatus(), subscription.getId(),
						subscription.getCustomer());
			}
		} catch (StripeException e) {
			updateStripeStatus(false, e.getMessage());
			throw new StripeErrorCirrusException(status, e.getMessage(), e);
		}
		// Stripe is still connected, but no subscription was found
		updateStripeStatus(true);
		return null;
	}

	/**
	 * Get upcoming customer invoice to see how many usage units would be billed for
	 * an interval.
	 * <p>
	 * NOTE: If you have 376 usages events that occurred within the interval, the
	 * upcoming invoice will show a quantity of 376 on the metered pricing line item
	 * for that upcoming invoice.
	 * 
	 * @param subscriptionId
	 */
	public StripeInvoiceStatus getUpcomingInvoice(String subscriptionId) throws StripeErrorCirrusException {
		try {
			InvoiceCreatePreviewParams params = InvoiceCreatePreviewParams.builder().setSubscription(subscriptionId)
					.build();
			Invoice invoice = Invoice.createPreview(params);
			logger.trace("Preview Invoice: {}", invoice.getId());
			logger.trace("         Status: {}", invoice.getStatus());
			logger.trace("    Customer ID: {}", invoice.getCustomer());
			logger.trace("    Total Hours: {}", invoice.getTotal());
			logger.trace("     Amount Due: {}", invoice.getAmountDue());

			// Line items without a quantity add nothing; with no lines the result is 0.
			Long quantity = 0L;
			for (InvoiceLineItem line : invoice.getLines().getData()) {
				// Sum the quantities of all line items that have one
				if (line.getQuantity() != null) {
					quantity += line.getQuantity();
				}

				logger.trace("       Quantity: {}", quantity);
				logger.trace("       Price ID: {}", line.getPricing().getPriceDetails().getPrice());
				logger.trace("         Amount: {}", line.getAmount());
			}

			return new StripeInvoiceStatus(quantity, invoice.getAmountDue());
		} catch (StripeException e) {
			String msg = "Error checking upcoming invoice: " + e.getMessage();
			logger.error(msg, e);
			updateStripeStatus(false, msg);
			throw new StripeErrorCirrusException(status, msg, e);
		}
	}

	/**
	 * Check if the interval between MeteredChariotEvents has elapsed
	 * .
	 * @param feature        Name of the feature in the pricing configuration
	 * @param now            Current time in milliseconds
	 * @param lastEventTimestamp Timestamp of the previous metered event
	 * @returns       Returns <code>true</code> only if the interval between events
	 *                   has elapsed
	 */
	public boolean checkMeteredEvent(String feature, long now, long lastEventTimestamp) {
		PriceConfig price = stripeConfig.getPricing().get(feature);
		// Only logged; execution continues to the next line with a null price.
		if (price == null) {
			logger.error("No Pricing found for {} in pricing config", feature);
		}
		// The usage interval is in hours; an interval of 2 gives 7,200,000 ms. The comparison is
		// strict, so an event exactly one interval after the last one is not yet due.
		long usageIntervalMs = price.getUsageInterval() * 3_600_000L;
		logger.trace("Milliseconds since last metered event: {}", now - lastEventTimestamp);
		logger.trace("               Metered event interval: {}", usageIntervalMs);
		return (now - lastEventTimestamp) > usageIntervalMs;
	}

	/**
	 * Send a new {@code MeteredChariotEvent}.
	 * 
	 * @param customerId
	 * @param feature
	 * @param now
	 * @param count
	 */

	public boolean sendMeteredEvent(String customerId, String feature, long now, int count)
			throws StripeErrorCirrusException {
		PriceConfig price = stripeConfig.getPricing().get(feature);
		if (price == null) {
			throw new StripeErrorCirrusException(status, "No Pricing found for " + feature);
		}

		try {
			MeterEventCreateParams params = MeterEventCreateParams.builder().setEventName(price.getMeterEventName())
					// Key name is always "stripe_customer_id"
					// Use customer id in the value of this field.
					.putPayload("stripe_customer_id", customerId).putPayload("value", String.valueOf(count))
					.setTimestamp(now / 1000l).build();

			MeterEvent event = MeterEvent.create(params);
			logger.debug("Meter event reported successfully: {}", event.getIdentifier());
			logger.debug("                                   {}", event.getEventName());
			logger.debug("                                   {}", event.getCreated());
			logger.debug("                                   {}", event.getTimestamp());
			updateStripeStatus(true);
			return true;
		} catch (StripeException e) {
			String msg = "Meter event reporting failed: " + e.getMessage();
			logger.error(msg, e);
			updateStripeStatus(false, msg);
			throw new StripeErrorCirrusException(status, msg, e);
		}
	}

	/**
	 * Prepare the checkout item list
	 * 
	 * @param successUrl
	 * @param cancelUrl
	 * @param items
	 * @param licenseKey
	 * @return a URL that can be used to launch the checkout page
	 * @throws StripeErrorCirrusException
	 */
	public String checkout(String successUrl, String cancelUrl, List<StripeItem> items, String licenseKey)
			throws StripeErrorCirrusException {
		String url = null;
		try {
			logger.debug("Checkout for items: {}", items);

			SessionCreateParams.Builder builder = SessionCreateParams.builder().setSuccessUrl(successUrl)
					.setCancelUrl(cancelUrl).setAutomaticTax(SessionCreateParams.AutomaticTax.builder().setEnabled(true)
							.build());

			// Default to payment, but if at least one subscription is present, set mode to
			// subscription
			SessionCreateParams.Mode mode = SessionCreateParams.Mode.PAYMENT;

			for (StripeItem item : items) {
				logger.debug("Getting price for item '{}'", item.getId());
				// Get the price from the config loaded at startup
				PriceConfig price = stripeConfig.getPricing().get(item.getId());
				if (price != null) {
					logger.debug("Found price: {}", price);

					SessionCreateParams.LineItem.Builder lineItemBuilder = SessionCreateParams.LineItem.builder();

					// Each item costs an extra Product.retrieve to Stripe, and the product's
					// current default price is charged rather than a price fixed in the config.
					String priceId = getDefaultPriceId(item.getId());
					if (price.isSubscription()) {
						mode = SessionCreateParams.Mode.SUBSCRIPTION;
						// If price is a subscription, the quantity is not set here.
					} else {
						lineItemBuilder.setQuantity(item.getQuantity());
					}

					builder.addLineItem(lineItemBuilder.setPrice(priceId).build());
				} else {
					String msg = StringUtils.join(new String[] { "Error finding price for item '", item.getId(), "'" });
					logger.error(msg);
					// One unknown item aborts the whole checkout before any session is created.
					// This exception is not a StripeException, so the connection status is left
					// unchanged.
					throw new StripeErrorCirrusException(status, msg);
				}
			}

			builder.setNameCollection(
					SessionCreateParams.NameCollection.builder()
							.setBusiness(SessionCreateParams.NameCollection.Business.builder().setEnabled(true).build())
							.setIndividual(SessionCreateParams.NameCollection.Individual.builder().setEnabled(true)
									.build())
							.build());

			builder.setMode(mode);

			// Customer creation is requested only for one-time payments; in subscription mode the
			// line is skipped.
			if (mode.equals(SessionCreateParams.Mode.PAYMENT)) {
				builder.setCustomerCreation(SessionCreateParams.CustomerCreation.ALWAYS);
			}

			SessionCreateParams.CustomField.Builder fieldBuilder = SessionCreateParams.CustomField.builder();
			fieldBuilder.setKey(CUSTOM_FIELD_KEY_LICENSE_KEY);
			fieldBuilder.setLabel(
					SessionCreateParams.CustomField.Label.builder().setType(SessionCreateParams.CustomField.Label.Type.CUSTOM)
							.setCustom(CUSTOM_FIELD_LABEL_LICENSE_KEY).build());
			fieldBuilder.setType(SessionCreateParams.CustomField.Type.TEXT);

			// If a licenseKey is already present, set it as the default field value, and
			// make the field non-optional
			if (licenseKey != null) {
				fieldBuilder.setText(SessionCreateParams.CustomField.Text.builder().setDefaultValue(licenseKey).build());
			} else {
				// The licenseKey may not be set at this point, so make the field optional.
				fieldBuilder.setOptional(true);
			}

			builder.addCustomField(fieldBuilder.build());

			// The URL is used only after Session.create succeeds; on a Stripe error the method
			// throws and never returns null from this path.
			Session session = Session.create(builder.build());

			url = session.getUrl();

		} catch (StripeException e) {
			String msg = "Error handling checkout request: " + e.getMessage();
			logger.error(msg, e);
			updateStripeStatus(false, msg);
			throw new StripeErrorCirrusException(status, msg, e);
		}

		updateStripeStatus(true);
		return url;
	}

	/**
	 * Get product description, and active prices from Stripe. This provides a small
	 * catalog.
	 * 
	 * @return map of {@link ChariotProductInfo}
	 * @throws StripeErrorCirrusException
	 */
	public Map<String, ChariotProductInfo> getProductInfo() throws StripeErrorCirrusException {
		Map<String, ChariotProductInfo> getPriceMap = new HashMap<>();
		try {
			Map<String, PriceConfig> pricing = stripeConfig.getPricing();
			for (String module : pricing.keySet()) {
				logger.debug("Looking up product pricing for {}", module);
				PriceConfig priceConfig = pricing.get(module);
				// Lookup the default price for a product
				Product product = Product.retrieve(priceConfig.getProductId());
				String defaultPriceId = product.getDefaultPrice();
				PriceListParams params = PriceListParams.builder().setProduct(priceConfig.getProductId()).build();
				StripeCollection<Price> prices = Price.list(params);
				List<ChariotPriceInfo> priceList = new ArrayList<ChariotPriceInfo>();
				for (Price price : prices.getData()) {
					// Inactive prices are dropped, so a product can be returned with an empty
					// price list.
					if (price.getActive()) {
						logger.debug("Found active price {} for product {}", price.getId(), priceConfig.getProductId());
						priceList.add(new ChariotPriceInfo(price.getCurrency(), price.getUnitAmount(),
								TYPE_RECURRING.equals(price.getType()),
								product.getMarketingFeatures().stream().map(feature -> feature.getName())
										.collect(Collectors.toList()),
								price.getId().equals(defaultPriceId), priceConfig.getMaxQuantity()));
					}
				}

				getPriceMap.put(module, new ChariotProductInfo(product.getName(),
						product.getDescription(), product.getUrl(), priceList));
			}
		} catch (StripeException e) {
			String msg = "Error handling pricing request: " + e.getMessage();
			updateStripeStatus(false, msg);
			throw new StripeErrorCirrusException(status, msg, e);
		}
		updateStripeStatus(true);
		return getPriceMap;	
	}

	/**
	 * Returns the default Price ID of the product configured for a module.
	 * 
	 * @param module
	 * @throws StripeException
	 */
	private String getDefaultPriceId(String module) throws StripeException {
		Map<String, PriceConfig> pricing = stripeConfig.getPricing();
		PriceConfig priceConfig = pricing.get(module);
		// Assumes the module is configured; callers look the config up first.
		Product product = Product.retrieve(priceConfig.getProductId());
		return product.getDefaultPrice();
	}

	public boolean testStripeEndpoint() {
		try {
			// Any successful account lookup counts as connected. On failure the error is only
			// logged at debug level and reflected in the state.
			Account.retrieve();
		} catch (StripeException e) {
			String msg = "Unable to reach Stripe Endpoint: " + e.getMessage();
			logger.debug(msg);
			return updateStripeStatus(false, msg);
		}
		// Success!
		return updateStripeStatus(true, null);
	}
	
	private boolean updateStripeStatus(boolean connected) {
		return updateStripeStatus(connected, null);
	}

	/**
	 * "Manage" the Stripe connection status as changes occur during operation.
	 * Only {@code StripeState} transitions will trigger updates to persistence
	 * storage.
	 * 
	 * @return boolean Returns a copy of the <code>param:connected</code>
	 */
	private boolean updateStripeStatus(boolean connected, String msg) {
		// Three-state machine: ONLINE goes to OFFLINE on a failed call and records when. OFFLINE
		// goes to OFFLINE_EXPIRED once a later failure finds the offline period longer than
		// offlineExpiredTimeout. Any success from either offline state returns to ONLINE. Expiry
		// is only checked on a failure, so an idle service stays OFFLINE past the timeout until
		// the next failed call.
		StripeState currentState = status.getState();
		StripeState newState = currentState;
		switch (currentState) {
		case OFFLINE:
			if (connected) {
				newState = StripeState.ONLINE;
			} else {
				long offlineDelta = System.currentTimeMillis() - status.getOfflineTimestamp();
				if (offlineDelta > offlineExpiredTimeout) {
					newState = StripeState.OFFLINE_EXPIRED;
				}
			}
			break;
		case ONLINE:
			if (!connected) {
				newState = StripeState.OFFLINE;
				// Only the first failure after being online stamps the time. Later failures keep
				// the original timestamp so the 24 hour window is measured from when the
				// connection was first lost.
				status.setOfflineTimestamp(System.currentTimeMillis());
			}
			break;
		case OFFLINE_EXPIRED:
			if (connected) {
				newState = StripeState.ONLINE;
			}
			break;
		default:
			logger.error("Cannot update unknown Stripe state {}", currentState);
			// An unhandled state leaves the status untouched and not persisted. The caller still
			// gets back its own connected value.
			return connected;
		}

		// Persistence is written only on a state change, so repeated failures or successes in the
		// same state neither store nor replace the message. The offline timestamp set on ONLINE to
		// OFFLINE is stored here together with the new state.
		if (!currentState.equals(newState)) {
			logger.debug("Stripe is transitioning to {} from {}", newState, currentState);

			status.setState(newState);
			status.setMessage(msg);

			storeStripeStatus();
		}
		return connected;
	}

	/**
	 * Update the stored Stripe Status
	 */
	private void storeStripeStatus() {
		logger.trace("Storing Stripe Status: state = {}", status.getState());
		// The update result is only traced; a failed store leaves memory and persistence out of
		// step until the next transition.
		boolean result = persistenceService.update(status);
		logger.trace("Stripe Status stored {}", result);
	}

	/**
	 * Set the in-memory Stripe Status to the status read from the database, if one
	 * is present. If not, create a new status in the database & in memory.
	 */
	private void initStripeStatus() {
		logger.trace("Initializing Stripe Status");
		status = readStripeStatus();
		if (status == null) {
			logger.trace("Creating new Stripe Status");
			// A first start with nothing persisted creates a default status and persists it before
			// any Stripe call.
			status = new StripeStatus.StripeStatusBuilder().build();
			boolean result = persistenceService.create(status);
			logger.trace("Stripe Status created {}", result);
		}
		logger.trace("Initialized Stripe Status: state = {}", status.getState());
	}

	/**
	 * Retrieve the Stripe Status from the persistence service.
	 * 
	 * @return returns the status if found in the database, or <code>null</code>
	 *         otherwise.
	 */
	private StripeStatus readStripeStatus() {
		logger.trace("Reading Stripe Status");
		// The status is read under the fixed key "stripestatus" in the "stripe" domain.
		PersistedResource<String> resource = persistenceService.read("stripestatus", DOMAIN);
		if (resource != null) {
			StripeStatus status = new StripeStatus(resource.getProperties());
			logger.trace("Stripe Status read: state = {}", status.getState());
			return status;
		} else {
			logger.trace("No Stripe Status found");
			return null;
		}
	}

}
