/*
 * Seeds the initial platform data when the component starts under OSGi Declarative Services: the
 * system account, the admin and readonly roles, an admin user, an MQTT admin user, and test alerts
 * in test mode. The bind methods inject the services before activate runs. Activate stores the
 * configured mode in isTestMode, and that flag then drives the admin password choice, the
 * Snowflake bridge test flag and alert seeding. Each account, role and user step writes only when
 * its read returns nothing, so existing records are left alone. Any exception that escapes
 * activate or modified stops the whole framework.
 */
package com.valsaria.chariot.launcher.impl;

import com.valsaria.chariot.api.model.Account;
import com.valsaria.chariot.api.model.Acl;
import com.valsaria.chariot.api.model.ChariotAlert;
import com.valsaria.chariot.api.model.ChariotVersion;
import com.valsaria.chariot.api.model.MqttUser;
import com.valsaria.chariot.api.model.ResourceValue;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.api.model.Role;
import com.valsaria.chariot.api.model.User;
import com.valsaria.chariot.api.service.IAccountService;
import com.valsaria.chariot.api.service.IAlertService;
import com.valsaria.chariot.api.service.IMqttUserService;
import com.valsaria.chariot.api.service.IRoleService;
import com.valsaria.chariot.api.service.ISessionSettingsService;
import com.valsaria.chariot.api.service.ISnowflakeIotBridgeService;
import com.valsaria.chariot.api.service.IUserService;
import com.valsaria.chariot.aws.marketplace.Ec2;
import com.valsaria.chariot.common.util.SystemUtils;
import com.valsaria.chariot.launcher.LauncherConfiguration;
import com.valsaria.chariot.server.ServerService;
import com.valsaria.chariot.aws.model.Ec2InstanceInfo;
import com.valsaria.common.aws.util.Ec2InstanceUtils;

import java.util.Arrays;
import java.util.Date;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With an optional configuration policy, the component still activates when no configuration
 * exists under the PID, using the annotation defaults (setupMode "prod", seedDefaultUser true).
 * Immediate activation starts it as soon as its references are satisfied.
 */
@Component(name = Launcher.PID,
    configurationPolicy = ConfigurationPolicy.OPTIONAL,
    configurationPid = Launcher.PID,
    immediate = true)
public class Launcher {

    final static Logger logger = LoggerFactory.getLogger(Launcher.class);

    /**
     * Serves as the component name, the configuration PID and the identifier in the error logs.
     */
    final static String PID = "com.valsaria.chariot.launcher";

    private final static String SETUP_MODE_PROD = "prod";
    private final static String SETUP_MODE_TEST = "test";

    /**
     * These public fields are filled by the bind methods below and read by the seeding code.
     */
    public IAccountService accountService;
    public IUserService userService;
    public IRoleService roleService;
    public IMqttUserService mqttUserService;
    public IAlertService alertService;
    public ISnowflakeIotBridgeService ibsnowService;
    public ISessionSettingsService settingsService;
    public ServerService server;

    /**
     * Set to true only when setupMode is exactly "test". Any other value, including the default
     * "prod", counts as production.
     */
    private boolean isTestMode = false;
    private boolean seedAlerts = false;

    @Reference
    public void bindIAccountService(IAccountService accountService) {
    	logger.debug("Binding Account Service");
        this.accountService = accountService;
    }

    @Reference
    public void bindIRoleService(IRoleService roleService) {
        logger.debug("Binding Role Service");
        this.roleService = roleService;
    }

    @Reference
    public void bindISessionSettingsService(ISessionSettingsService settingsService) {
    	logger.debug("Binding Session Settings Service");
    	this.settingsService = settingsService;
    }
    
    @Reference
    public void bindIUserService(IUserService userService) {
        logger.debug("Binding User Service");
        this.userService = userService;
    }

    @Reference
    public void bindIMqttUserService(IMqttUserService mqttUserService) {
        logger.debug("Binding MQTT User Service");
        this.mqttUserService = mqttUserService;
    }

    @Reference
    public void bindServerService(ServerService server) {
        logger.debug("Binding Chariot Server");
        this.server = server;
    }    
    
    @Reference
    public void bindIAlertService(IAlertService alertService) {
        logger.debug("Binding Alert Service");
        this.alertService = alertService;
    }

    /**
     * By the Declarative Services naming rule, this pairs with bindIAlertService as its unbind
     * method and clears the field when the alert service goes away.
     */
    public void unbindIAlertService(IAlertService alertService) {
        logger.debug("Unbinding Alert Service");
        this.alertService = null;
    }

    @Reference
    public void bindISnowflakeIotBridgeService(ISnowflakeIotBridgeService ibsnowService) {
    	logger.debug("Binding Snowflake IoT Bridge Service");
    	this.ibsnowService = ibsnowService;
    }

    @Activate
    public void activate(LauncherConfiguration config) {
        logger.debug("Activated launcher");
        try {
        	isTestMode = config.setupMode().equals(SETUP_MODE_TEST);
        	
        	// Seeding runs before the bridge flag and the alerts, so isTestMode must already be
        	// set when the admin password is chosen.
        	if(config.seedDefaultUser()) {
        	    seedDefaultAdminUser();
        	}
        
        	// The bridge is told only when test mode is on. In prod mode setTestMode is not called
        	// here, so the bridge keeps its own state.
        	if(isTestMode) {
        	    ibsnowService.setTestMode(isTestMode);
        	}
        	
        	// Registers and raises test alerts; the method itself checks the mode, so this call
        	// runs in every mode.
        	seedAlerts();
        } catch(Exception e) {
        	// Startup failures are treated as fatal: the error is logged with the PID and the
        	// framework is stopped.
        	logger.error("An error occured while activating component {}", PID, e);
        	SystemUtils.stopFramework();
        }
    }

    /**
     * Re-reads the mode and can seed again, but it neither updates the bridge flag nor seeds
     * alerts. Because every seed step checks for existing data, re-running it creates only the
     * records that are still missing.
     */
    @Modified
    void modified(LauncherConfiguration config) {
        logger.debug("Modified launcher");
        try {
        	isTestMode = config.setupMode().equals(SETUP_MODE_TEST);

        	if(config.seedDefaultUser()) {
        		seedDefaultAdminUser();
        	}
        } catch(Exception e) {
        	logger.error("An error occured while modifying component {}", PID, e);
        	SystemUtils.stopFramework();
        }
    }

    @Deactivate
    void deactivate() {
        logger.debug("Deactivated launcher");
    }
    
    /**
     * Creates the system account, the roles, the admin user and the MQTT admin user, each only
     * when its store is empty. The password source is resolved first because the user step needs
     * it.
     */
    private void seedDefaultAdminUser() {
	try {
            boolean isAwsDeployed = false;
            // The EC2 check is attempted only on a linux build. On other platforms isAwsDeployed
            // stays false without a lookup.
            if ("linux".equals(ChariotVersion.getCurrentVersion().getBuildPlatform())) {
        	try {
                    isAwsDeployed = Ec2.verify();
        	} catch (Exception e) {
                    // If the EC2 check fails, the error is logged at trace level and the
                    // deployment is treated as not on AWS.
                    logger.trace("Unable to verify if Chariot deployment is AWS", e);
        	}
            }
            
            // The password is chosen in this order: the EC2 instance ID when on AWS, then the
            // test-mode value, then the default. For example, on AWS with null instance info, the
            // password and its message both stay at the default. The message variable is what gets
            // logged, never the password itself.
            String adminPassword = "password";
            String adminPasswordMsg = "default";
            
            if (isAwsDeployed) {
                Ec2InstanceInfo info = Ec2InstanceUtils.getInstanceInfo();
                if(info != null) {
        			adminPassword = info.getInstanceId();
                    adminPasswordMsg = "EC2 instance ID";                    
                } else {
                    logger.warn("Error getting EC2 instance info to set admin password");
                }
            } else if (isTestMode) {
                adminPassword = "CLt3st!";
                adminPasswordMsg = "stage default";
            }
			
			// check if account exists
	        Response<Account> accounts = this.accountService.trustedRead();
			// A null or empty result list means no account exists. If any account exists, nothing
			// is created here.
			if(accounts.getResults() == null || accounts.getResults().isEmpty()) {
				// create default Chariot account
				try {
					this.accountService.trustedCreate("ChariotSystem", 
							"Chariot", 
							new ResourceValue().addField("accountId", "Chariot")
							.addField("accountName", "Chariot")
							.addField("accountDescription", "Chariot System Account"));
				} catch (Exception e) {
					logger.error("Failed to seed the default account", e);
				}
			}
			
			// check if admin roles exist
			Response<Role> roles = this.roleService.trustedRead();
			// If any role exists, neither role is created. Both creates share one try, so a
			// failure creating admin also skips readonly.
			if(roles.getResults() == null || roles.getResults().isEmpty()) {
				// create default admin roles
				try {
					this.roleService.trustedCreate("ChariotSystem", 
							"admin", 
							new ResourceValue().addField("accountId", "Chariot")
							.addField("name", "admin")
							.addField("permissions", Arrays.asList(new String[]{"*:*"})));
					// and a readonly admin role
					this.roleService.trustedCreate("ChariotSystem", 
							"readonly", 
							new ResourceValue().addField("accountId", "Chariot")
							.addField("name", "readonly")
							.addField("permissions", Arrays.asList(new String[]{"*:read"})));
				} catch (Exception e) {
					logger.error("Failed to seed the default admin user", e);
				}
			}
			
			// check if users exist
	        Response<User> users = this.userService.trustedRead();
	        // The user is named admin and given the admin role created above. It is seeded only
	        // when no users exist at all.
	        if(users.getResults() == null || users.getResults().isEmpty()) {
	            // seed the default admin user
				try {
		            logger.info("Seeding admin user and setting password to {}", adminPasswordMsg);
		            this.userService.trustedCreate("ChariotSystem", 
		            		"admin", 
		            		new ResourceValue()
		            		.addField("accountId", "Chariot")
		            		.addField("username", "admin")
		            		.addField("password", adminPassword)
		            		.addField("roles", Arrays.asList(new String[]{"admin"})));
				} catch (Exception e) {
					logger.error("Failed to seed the default admin user", e);
				}
	        }
	        
	        // The MQTT password is picked separately from adminPassword. It is the test-mode value
	        // or a fixed default, never the EC2 instance ID.
	        Response<MqttUser> mqttUsers = this.mqttUserService.trustedRead();
	        if(mqttUsers.getResults() == null || mqttUsers.getResults().isEmpty()) {
	            // seed the default MQTT admin user
				try {
		            this.mqttUserService.trustedCreate("ChariotSystem", 
		            		"admin", 
		            		new ResourceValue().addField("username", "admin")
		            		.addField("accountId", "Chariot")
		            		.addField("password", isTestMode ? "CLt3st!" : "changeme")
		            		.addField("acl", new Acl.AclBuilder().subscribeTopics(new String[]{"#"})
		            				.publishTopics(new String[]{"#"}).build()));
				} catch (Exception e) {
					logger.error("Failed to seed the default admin MQTT user", e);
				}
	        	
	        }

		} catch (Exception e) {
		    // A failure in any read call ends seeding at that point and skips the later steps. The
		    // exception is swallowed here, so activate carries on to the alert step.
		    logger.error("Failed to seed the default admin user", e);
		}

    }

    /**
     * Runs when either flag is set. Each TestAlertType is registered first, so every alert raised
     * below refers to a type the alert service already knows.
     */
    private void seedAlerts() {
	if(seedAlerts || isTestMode) {
	    for(TestAlertType type : TestAlertType.values()) {
		this.alertService.registerAlertType(type.name(), type.getPath(), type.getDefaultPriority(), true);
	    }

	    // Three alerts are raised for each of the two types, differing only in message and the
	    // fourth constructor argument (1, 2, 3). Each one takes its own timestamp from a new Date.
	    ChariotAlert alert1 = new ChariotAlert(TestAlertType.TEST_ALERT1.name(), new Date().getTime(), "Test Alert 1a", 1, 0);
	    ChariotAlert alert2 = new ChariotAlert(TestAlertType.TEST_ALERT1.name(), new Date().getTime(), "Test Alert 1b", 2, 0);
	    ChariotAlert alert3 = new ChariotAlert(TestAlertType.TEST_ALERT1.name(), new Date().getTime(), "Test Alert 1c", 3, 0);

	    ChariotAlert alert4 = new ChariotAlert(TestAlertType.TEST_ALERT2.name(), new Date().getTime(), "Test Alert 2a", 1, 0);
	    ChariotAlert alert5 = new ChariotAlert(TestAlertType.TEST_ALERT2.name(), new Date().getTime(), "Test Alert 2b", 2, 0);
	    ChariotAlert alert6 = new ChariotAlert(TestAlertType.TEST_ALERT2.name(), new Date().getTime(), "Test Alert 2c", 3, 0);

	    this.alertService.handleAlert(alert1);
	    this.alertService.handleAlert(alert2);
	    this.alertService.handleAlert(alert3);

	    this.alertService.handleAlert(alert4);
	    this.alertService.handleAlert(alert5);
	    this.alertService.handleAlert(alert6);
	}
    }

    /**
     * Both types share the default priority 1 and differ only in name and path.
     */
    private enum TestAlertType {
        TEST_ALERT1("TEST/ALERT1", 1),
        TEST_ALERT2("TEST/ALERT2", 1);

        private String path;
        private int defaultPriority;

        private TestAlertType(final String path, final int priority) {
            this.path = path;
            this.defaultPriority = priority;
        }

        public String getPath() {
            return this.path;
        }

        public int getDefaultPriority() {
            return this.defaultPriority;
        }
    }
}
