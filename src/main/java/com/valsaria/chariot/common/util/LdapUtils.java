/*
 * Static LDAP helpers built on JNDI and Shiro context factories: they find one user by name, build
 * bind names and user DNs, list groups, list users with their group names, and parse configuration
 * strings such as group-to-role mappings and multi-base search strings. getContextFactory
 * configures a Shiro JndiLdapContextFactory, the search methods take an LdapContext, and
 * closeContext releases one; the factory-based searchUser overload runs that whole cycle itself.
 * Large listings go through pagedSearch, which calls a SearchCallback once per page while the
 * server returns a paging cookie, and each callback appends into a list captured from its
 * enclosing method. Users resolve groups in one of two ways: listUsersAd reads group DNs from a
 * user attribute and looks each distinct DN up once, while listUsersLdap searches for groups whose
 * member attribute holds the user's DN.
 */
package com.valsaria.chariot.common.util;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.shiro.realm.ldap.JndiLdapContextFactory;
import org.apache.shiro.realm.ldap.LdapContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members and nested types, so no state is kept between calls apart from the
 * shared logger.
 */
public class LdapUtils {

    /**
     * Package-private and static, so the nested LdapUserDnBuilder logs through it too.
     */
    static final Logger logger = LoggerFactory.getLogger(LdapUtils.class);

    /**
     * Passed to both factories as the JNDI authentication mechanism, so every bind made through
     * them is a simple name-and-password bind.
     */
    public static final String AUTH_TYPE_SIMPLE = "simple";

    public static final String ATTRIBUTE_DN = "distinguishedName";
    public static final String URL_PREFIX_LDAP = "ldap://";
    public static final String URL_PREFIX_LDAP_SSL = "ldaps://";

    /**
     * Environment keys read by the JDK LDAP provider; their values are milliseconds given as
     * strings, which is why getContextFactory calls toString on the Integer timeouts.
     */
    public static final String ENV_PROP_CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";
    public static final String ENV_PROP_READ_TIMEOUT = "com.sun.jndi.ldap.read.timeout";

    /**
     * Passed to String.split, which treats it as a regex; a comma has no special meaning there, so
     * it splits literally.
     */
    public static final String GROUP_TO_ROLE_MAPPING_DELIMITER = ",";

    /**
     * Exclusion pattern for attributes that should not be included in LDAP user list filters.
     * These attributes contain credentials or sensitive authentication material stored in AD or
     * standard LDAP directories.
     */
    public static final Pattern BLOCKED_USER_LIST_FILTER_ATTRIBUTES = Pattern.compile(
            "(?i)\\b(userpassword|userpkcs12|unicodepwd|msds-keycredentiallink|msds-managedpassword|msds-managedpasswordid" +
            "|msds-managedpasswordinterval|msds-revealedpassword|msds-revealedlist|passwordhistory|pwdhistory" +
            "|pwdchangedtime|pwdaccountlockedtime|pwdfailuretime|pwdgraceuseime)\\b"
    );

    /**
     * Gets a context bound with the factory's system credentials and delegates to the context
     * overload. The finally block closes that context whether the search returns a value, returns
     * null or throws.
     */
    public static String searchUser(String username, String searchBase, String searchFilter, String userNameAttribute, String returnedAttribute, LdapContextFactory contextFactory) throws NamingException {
        LdapContext context = null;
        try {
            context = contextFactory.getSystemLdapContext();
            return searchUser(username, searchBase, searchFilter, userNameAttribute, returnedAttribute, context);
        } finally {
            closeContext(context);
        }
    }


    /**
     * Lets pagedSearch drive the search one page at a time. Each onSearch call must search on the
     * same context whose request controls pagedSearch sets, and because nothing is returned it
     * must collect results into state held by the caller.
     */
    public interface SearchCallback {
        void onSearch() throws NamingException;
    }

    // Defines the searchScope property for the search controls, which can be:
    //             One of:
    //                 SearchControls.OBJECT_SCOPE - searches only the named object
    //                 SearchControls.ONELEVEL_SCOPE - searches only the children of the named object
    //                 SearchControls.SUBTREE_SCOPE - searches the object and all its descendants
    public static String searchUser(String username, String searchBase, String searchFilter, String userNameAttribute, String returnedAttribute, LdapContext context) throws NamingException {
        // Subtree scope searches the base entry and everything beneath it, so searchBase can be a
        // high-level container.
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        if(logger.isDebugEnabled()) {
            logger.debug("Searching for user: {}", username);
            logger.debug(" userNameAttribute: {}", userNameAttribute);
            logger.debug(" returnedAttribute: {}", returnedAttribute);
        } else if (logger.isTraceEnabled()){
            logger.trace("Searching for user: {}", username);
            logger.trace(" userNameAttribute: {}", userNameAttribute);
            logger.trace(" returnedAttribute: {}", returnedAttribute);
            logger.trace("        searchBase: {}", searchBase);
            logger.trace("      searchFilter: {}", searchFilter);
        }
        // username fills the {0} placeholder of searchFilter through the filter-arguments
        // overload, so JNDI escapes filter special characters in it. For example, filter
        // (sAMAccountName={0}) with username jdoe is sent as (sAMAccountName=jdoe).
        NamingEnumeration<SearchResult> searchResults = context.search(searchBase, searchFilter, new String[] {username}, searchControls);
        if (searchResults.hasMore()) {
            // The filter may match several entries, so each is checked and the first whose name
            // attribute equals username ignoring case wins. Entries without that attribute are
            // logged and skipped, and if no entry matches, control falls through to return null.
            while (searchResults.hasMore()) {
                SearchResult searchResult = searchResults.next();
                Attributes attributes = searchResult.getAttributes();
                logger.trace("Found {} attributes in search result for user: {}", attributes.size(), username);
                Attribute nameAttribute = attributes.get(userNameAttribute);
                if (nameAttribute != null) {
                    // Case-insensitive name comparison
                    if (username.equalsIgnoreCase(nameAttribute.get().toString())) {
                        // Only the first value of returnedAttribute is returned, as a string.
                        return attributes.get(returnedAttribute).get().toString();
                    }
                } else {
                    logger.error("User name attribute {} not found in search result", userNameAttribute);
                }
            }
        } else {
            logger.debug("No search results found for user: {}", username);
        }
        return null;
    }

    public static String getBindUsername(String username, String domain, Boolean autoSuffix, String usernameSuffix, String usernamePrefix) {
        if (autoSuffix) {
            if(domain != null && !domain.isEmpty()) {
                return StringUtils.join(new String[]{username, "@", domain});
            } else {
                logger.warn("Auto Suffix is enabled but no Domain configured for binding with Active Directory");
                return username;
            }
        } else {
            return StringUtils.join(new String[]{usernamePrefix, username, usernameSuffix});
        }
    }

    /**
     * Get LDAP context factory with system username and password.
     */
    public static LdapContextFactory getContextFactory(String url, String systemUsername, String systemPassword, String referral, Integer connectTimeout, Integer readTimeout) {
        // A new factory is built on each call, so callers never share settings. Simple
        // authentication is always set, and referral goes to JNDI as given, for example follow or
        // ignore.
        JndiLdapContextFactory contextFactory = new JndiLdapContextFactory();
        contextFactory.setUrl(url);
        contextFactory.setSystemUsername(systemUsername);
        contextFactory.setSystemPassword(systemPassword);
        contextFactory.setAuthenticationMechanism(AUTH_TYPE_SIMPLE);
        contextFactory.setReferral(referral);
        // Both timeouts must be non-null because toString is called on them.
        contextFactory.getEnvironment().put(ENV_PROP_CONNECT_TIMEOUT, connectTimeout.toString());
        contextFactory.getEnvironment().put(ENV_PROP_READ_TIMEOUT, readTimeout.toString());

        return contextFactory;
    }

    /**
     * Get LDAP context factory without system username and password.
     */
    public static LdapContextFactory getContextFactory(String url, String referral, Integer connectTimeout, Integer readTimeout) {
        // Builds the same factory as the overload above, except that no system username or
        // password is set on it.
        JndiLdapContextFactory contextFactory = new JndiLdapContextFactory();
        contextFactory.setUrl(url);
        contextFactory.setAuthenticationMechanism(AUTH_TYPE_SIMPLE);
        contextFactory.setReferral(referral);
        contextFactory.getEnvironment().put(ENV_PROP_CONNECT_TIMEOUT, connectTimeout.toString());
        contextFactory.getEnvironment().put(ENV_PROP_READ_TIMEOUT, readTimeout.toString());

        return contextFactory;
    }

    /**
     * Perform paged search.
     */
    public static void pagedSearch(LdapContext context, String type, SearchCallback callback) throws NamingException {
        boolean usePaging = true;
        // Pages hold 100 entries, so 250 matches take three onSearch calls and the third page
        // holds 50. The cookie starts null, which also ends the loop after one round if the server
        // never sends a paging response.
        int pageSize = 100;
        byte[] cookie = null;
        try {
            // The first request marks paging as non-critical, so a server that lacks paging can
            // still answer unpaged. If this control cannot be encoded, usePaging turns false and
            // the callback still runs once.
            PagedResultsControl pagedControl = new PagedResultsControl(pageSize, Control.NONCRITICAL);
            context.setRequestControls(new Control[]{pagedControl});
        } catch (IOException e) {
            logger.error("Error setting up paged search", e);
            usePaging = false;
        }
        // The do-while guarantees at least one search. Each round reads the server's cookie, which
        // is null once no entries remain, so the cookie read here decides whether the loop
        // repeats.
        do  {
            callback.onSearch();
            Control[] controls = context.getResponseControls();
            if (controls != null) {
               for (int i = 0; i < controls.length; i++) {
                   if (controls[i] instanceof PagedResultsResponseControl) {
                       PagedResultsResponseControl responseControl = (PagedResultsResponseControl) controls[i];
                       cookie = responseControl.getCookie();
                   }
               }
            } else {
                System.out.println("No controls were sent from the server");
            }
            try {
                // The next request carries the cookie and is marked critical, so the following
                // onSearch continues where the last page ended. When the cookie is null this still
                // resets the controls, but the loop then stops.
                context.setRequestControls(new Control[]{ new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });
            } catch (IOException e) {
                logger.error("Error setting up next paged search", e);
                usePaging = false;
            }
        } while (usePaging && (cookie != null));
    }

    /**
     * List all groups matching the group list filter.
     * @return list of all groups
     * @throws NamingException
     */
    public static List<LdapGroup> listGroups(final String groupSearchBase, final String groupNameAttribute, final String groupListFilter, final LdapContext context) throws NamingException {
        // Filled across pages by the callback, so one list builds up over every onSearch call.
        final List<LdapGroup> groups = new ArrayList<>();
        final SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Only the group name attribute is requested, which keeps each page's entries small.
        searchControls.setReturningAttributes(new String[]{groupNameAttribute} );
        pagedSearch(context, "Groups", new SearchCallback(){
                @Override
                public void onSearch() throws NamingException {
                NamingEnumeration<SearchResult> groupResults = context.search(groupSearchBase, groupListFilter, searchControls);
                    try {
                        // Each entry's attributes are scanned for an ID equal to
                        // groupNameAttribute ignoring case. Entries without that attribute are
                        // dropped rather than added with a null name.
                        while (groupResults.hasMore()) {
                            SearchResult groupResult = groupResults.next();

                            Attributes groupAttributes = groupResult.getAttributes();
                            NamingEnumeration<? extends Attribute> ne = groupAttributes.getAll();
                            String name = null;
                            while (ne.hasMore()) {
                                Attribute attribute = ne.next();
                                logger.debug(" Attribute: {} = {}", attribute.getID(), attribute.get().toString());
                                if (groupNameAttribute != null && groupNameAttribute.equalsIgnoreCase(attribute.getID())) {
                                    name = attribute.get().toString();
                                }
                            }
                            if (name != null) {
                                logger.debug("Found Group: {}", name);
                                groups.add(new LdapGroup(name));
                            }
                        }
                    } catch (PartialResultException e) {
                        if(logger.isTraceEnabled()) {
                            logger.debug("Found partial results for group search, size: {}", groups.size(), e);
                        } else {
                            logger.debug("Found partial results for group search, size: {}", groups.size());
                        }
                    } catch (NamingException e) {
                        logger.error("Unexpected error found during paged group search", e);
                    }
                }
        });
        return groups;
    }

    /**
     * List users with their group names, resolving groups from the user's group attribute (Active Directory).
     * @param userSearchBase  the basedn for users
     * @param userListFilter filter selecting the users
     * @param userNameAttribute attribute identifying username (cn or samaccountname)
     * @param userGroupAttribute attribute holding the DNs of the user's groups
     * @param fullNameAttribute DisplayName or CN
     * @param groupSearchFilter filter for getting group by DN
     * @param groupNameAttribute  group attribute (cn or name)
     * @param context LDapContext
     * @return list of all users, sorted
     * @throws NamingException
     */
    public static List<LdapUser> listUsersAd(final String userSearchBase, final String userListFilter,
                                             final String userNameAttribute, final String userGroupAttribute,
                                             final String fullNameAttribute, final String groupSearchFilter,
                                             final String groupNameAttribute, final LdapContext context) throws NamingException {
        final List<LdapUser> users = new ArrayList<>();
        final SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Requests only the three attributes read below. The raw group attribute is stored on each
        // user and resolved after paging ends.
        searchControls.setReturningAttributes(new String[]{userNameAttribute, userGroupAttribute, fullNameAttribute} );
        // Cache of group DN to group name
        Map<String, String> groupNameMap = new HashMap<>();
        pagedSearch(context, "Groups", new SearchCallback(){
            @Override
            public void onSearch() throws NamingException {
                // Each page's entries are appended to users here, but no group names are looked up
                // until every page has been read.
                NamingEnumeration<SearchResult> userResults = context.search(userSearchBase, userListFilter, searchControls);
                try {
                    // Users lacking some attribute are still added with a null username or full
                    // name, which the sort below puts last.
                    while (userResults != null && userResults.hasMore()) {
                        SearchResult userResult = userResults.next();
                        Attributes userAttributes = userResult.getAttributes();
                        NamingEnumeration<? extends Attribute> ne = userAttributes.getAll();
                        Attribute groupsAttribute = null;
                        String username = null;
                        String fullname = null;
                        while (ne.hasMore()) {
                            Attribute attribute = ne.next();
                            logger.debug(" Attribute: {} = {}", attribute.getID(), attribute.get().toString());
                            if (userNameAttribute != null && userNameAttribute.equalsIgnoreCase(attribute.getID())) {
                                username = attribute.get().toString();
                            } else if (fullNameAttribute != null && fullNameAttribute.equalsIgnoreCase(attribute.getID())) {
                                fullname = attribute.get().toString();
                            } else if (userGroupAttribute != null && userGroupAttribute.equalsIgnoreCase(attribute.getID())) {
                                groupsAttribute = attribute;
                            }
                        }
                        logger.debug("Found User: [{}] {}", username, fullname);
                        LdapUser user = new LdapUser(username, fullname, groupsAttribute);
                        users.add(user);
                    }
                } catch (PartialResultException e) {
                    if(logger.isTraceEnabled()) {
                        logger.debug("Found partial results for user search, size: {}", users.size(), e);
                    } else {
                        logger.debug("Found partial results for user search, size: {}", users.size());
                    }
                } catch (NamingException e) {
                    logger.error("Unexpected error found during paged search", e);
                }
            }
        });

        // Sorting comes before group resolution and orders by full name, then username, with
        // missing values last.
        Collections.sort(users);
        for(LdapUser user : users ){
            Attribute groupsAttribute = user.getGroupsAttribute();
            if(groupsAttribute != null) {
                NamingEnumeration<?> groups = groupsAttribute.getAll();
                // Each value of the group attribute is a group DN. A DN already seen is served
                // from groupNameMap, so one group DN shared by 40 users costs one lookup instead
                // of 40.
                while (groups.hasMore()) {
                    String groupDn = groups.next().toString();
                    if (!groupNameMap.containsKey(groupDn)) {
                        SearchControls groupSearch = new SearchControls();
                        // Object scope searches only the entry at groupDn itself, and
                        // groupSearchFilter decides whether that entry counts as a group.
                        groupSearch.setSearchScope(SearchControls.OBJECT_SCOPE);
                        searchControls.setReturningAttributes(new String[]{groupNameAttribute});
                        NamingEnumeration<SearchResult> grps = context.search(groupDn, groupSearchFilter, groupSearch);
                        // Only the first result is used. When nothing matches, the DN itself is
                        // cached and used as the group name, so the user still gets an entry for
                        // that group.
                        if (grps.hasMore()) {
                            SearchResult result = grps.next();
                            String groupName = result.getAttributes().get(groupNameAttribute).get().toString();
                            groupNameMap.put(groupDn, groupName);
                        } else {
                            logger.debug("Cant Find Group Name for " + groupDn);
                            groupNameMap.put(groupDn, groupDn);
                        }
                    }
                    user.addGroup(groupNameMap.get(groupDn));
                    logger.debug("Found User Groups: {}" ,user.getGroups());
                }
            } else {
                logger.debug(" No {} attribute for user {}", userGroupAttribute, user.getUsername());
            }
        }

        return users;
    }

    /**
     * List users with their group names, resolving groups by searching for groups that have the user as a member.
     * @param userSearchBase  the basedn for users
     * @param userListFilter filter selecting the users
     * @param userNameAttribute attribute identifying username (cn or samaccountname)
     * @param fullNameAttribute DisplayName or CN
     * @param groupSearchBase  the basedn for groups if different than user
     * @param groupNameAttribute  group attribute (cn or name)
     * @param groupMemberAttribute member or uniqueMember
     * @param groupMemberDnTemplate DN template for group members, containing {0} for the user name
     * @param context LDapContext
     * @return list of all users
     * @throws NamingException
     */
    public static List<LdapUser> listUsersLdap(final String userSearchBase, final String userListFilter,
                                               final String userNameAttribute, final String fullNameAttribute,
                                               final String groupSearchBase, final String groupNameAttribute,
                                               final String groupMemberAttribute, final String groupMemberDnTemplate,
                                               final LdapContext context) throws NamingException, CirrusException {
        final List<LdapUser> users = new ArrayList<>();
        final SearchControls searchControls = new SearchControls();
        // This is a single unpaged subtree search, and no returning attributes are set, so each
        // entry comes back with all the attributes the server sends.
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // The template is parsed once, before any search, and a template without {0} throws
        // CirrusException at this point.
        LdapUserDnBuilder dnBuilder = groupMemberDnTemplate != null ? new LdapUserDnBuilder(groupMemberDnTemplate) : null;
        NamingEnumeration<SearchResult> userResults = context.search(userSearchBase, userListFilter, searchControls);
        while(userResults.hasMore()) {
            SearchResult userResult = userResults.next();
            Attributes userAttributes = userResult.getAttributes();
            NamingEnumeration<? extends Attribute> ne = userAttributes.getAll();
            String userDn = userResult.getNameInNamespace();
            String username = null;
            String fullname = null;
            // Username and full name are matched by attribute ID ignoring case, and an attribute
            // absent from the entry leaves its value null.
            while (ne.hasMore()) {
                Attribute attribute = ne.next();
                logger.debug(" Attribute: {} = {}", attribute.getID(), attribute.get().toString());
                if (userNameAttribute != null && userNameAttribute.equalsIgnoreCase(attribute.getID())) {
                    username = attribute.get().toString();
                } else if (fullNameAttribute != null && fullNameAttribute.equalsIgnoreCase(attribute.getID())) {
                    fullname = attribute.get().toString();
                }
            }
            // Groups record members by DN, so the DN to look for is built from the template when
            // one is given. For example, uid={0},ou=people with username jdoe gives
            // uid=jdoe,ou=people; without a template it is the entry's full DN from
            // getNameInNamespace.
            String dnFromTemplate = groupMemberDnTemplate != null ? dnBuilder.getUserDn(username) : userDn;
            logger.debug("Found User: [{}] {}, with DN: {}", username, fullname, userDn);
            logger.trace("          (from template) DN: {}", dnFromTemplate);
            final LdapUser user = new LdapUser(username, fullname, null);
            // A failing group lookup is printed and skipped. The user keeps the empty list made by
            // the constructor, so one failed lookup neither drops the user nor stops the listing.
            try {
                user.setGroups(getGroupsForUser(dnFromTemplate, groupNameAttribute, groupMemberAttribute, groupSearchBase, context));
            } catch (NamingException e) {
                e.printStackTrace();
            }
            logger.debug("Found User Groups: {}" ,user.getGroups());
            users.add(user);
        }

        return users;
    }

    public static String getDn(String userDnTemplate, String principal) throws CirrusException {
        // Builds a fresh builder on each call. Template uid={0},ou=people with principal jdoe
        // returns uid=jdoe,ou=people, while a template without {0} or an empty principal raises
        // InvalidArgumentCirrusException.
        LdapUserDnBuilder dnBuilder = new LdapUserDnBuilder(userDnTemplate);
        return dnBuilder.getUserDn(principal);
    }

    /**
     * List group name(s) for given user.
     * @param userDn user DN
     * @return list of all group names
     * @throws NamingException
     */
    public static  List<String> getGroupsForUser(String userDn, String groupNameAttribute, String groupObjectAttribute, String groupSearchBase, LdapContext context) throws NamingException {
        // Values are logged with Java escaping, so control characters in a DN show as escape
        // sequences in the log.
        logger.trace("getGroupsForUser - User DN:           [{}]", org.apache.commons.lang3.StringEscapeUtils.escapeJava(userDn));
        logger.trace("getGroupsForUser - Group name attr:   [{}]", org.apache.commons.lang3.StringEscapeUtils.escapeJava(groupNameAttribute));
        logger.trace("getGroupsForUser - Group search base: [{}]", org.apache.commons.lang3.StringEscapeUtils.escapeJava(groupSearchBase));

        List<String> groupNames = new ArrayList<>();
        SearchControls controls = new SearchControls();
        // Both the name attribute and the membership attribute are requested, but only the name
        // attribute is read below.
        String[] attrIDs =
                { groupNameAttribute, groupObjectAttribute };
        controls.setReturningAttributes(attrIDs);
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // The user DN is passed as a filter argument so that it is escaped by the directory context
        Object[] searchArguments = new Object[]{userDn};
        // With member as groupObjectAttribute the filter is (member={0}), and {0} is bound to
        // userDn through the search arguments. Only the attribute name is spliced into the filter
        // text.
        String searchFilter = "(" + groupObjectAttribute + "={0})";
        logger.trace("Search Filter: [{}]", org.apache.commons.lang3.StringEscapeUtils.escapeJava(searchFilter));
        logger.trace("getGroupsForUser - Search Filter:     [{}]", org.apache.commons.lang3.StringEscapeUtils.escapeJava(searchFilter));
        NamingEnumeration<SearchResult> result = context.search(groupSearchBase, searchFilter, searchArguments, controls);
        // Every matching group adds the first value of its name attribute, matched by ID ignoring
        // case. The list keeps directory order, is not deduplicated, and is empty when the user
        // belongs to no group.
        while (result.hasMoreElements()) {
            SearchResult sr = result.next();
            logger.debug("Retrieving group names for user [" + userDn + "]");
            Attributes attrs = sr.getAttributes();
            if (attrs != null) {
                for (NamingEnumeration<? extends Attribute> ae = attrs.getAll(); ae.hasMore(); ) {
                    Attribute attr = ae.next();
                    if(attr.getID().equalsIgnoreCase(groupNameAttribute)) {
                        String groupName = attr.get().toString();
                        logger.debug("Found group {} for user {}", groupName, userDn);
                        groupNames.add(groupName);
                    }
                }
            }
        }
        return groupNames;
    }

    /**
     * Runs the parser on a sample mapping string and discards the map it returns.
     */
    public static void main(String[] args) {
        // Call the parseGroupToRoleMapping method
        String groupToRoleMapping = "groupread=readonly,group1=mqtt-user";
        parseGroupToRoleMapping(groupToRoleMapping);
    }

    public static Map<String, String> parseGroupToRoleMapping(String groupToRoleMapping) {
        // Always returns a map, which is empty for null or empty input.
        Map<String, String> groupToRoleMap = new HashMap<>();

        if (groupToRoleMapping != null && !groupToRoleMapping.isEmpty()) {
            String[] groupToRoleMappings = groupToRoleMapping.split(GROUP_TO_ROLE_MAPPING_DELIMITER);
            for (String mapping : groupToRoleMappings) {
                // Each entry must split into exactly two parts on '='. group1=mqtt-user maps
                // group1 to mqtt-user, while a=b=c or a bare name is logged and skipped. A
                // trailing '=' also fails, because split drops trailing empty strings. Spaces are
                // not trimmed, and a repeated group keeps the last role given.
                String[] split = mapping.split("=");
                if (split.length == 2) {
                    groupToRoleMap.put(split[0], split[1]);
                } else {
                    logger.error("Invalid LDAP group-to-role mapping entry: {}", mapping);
                }
            }
        }

        return groupToRoleMap;
    }

    /**
     * Convenience method for when we have not only just 1 base string, but a bunch
     * @param baseString String representing list of basedns separated by () and comma
     * @return Individual base dns
     */
    public static String[] parseBaseString(String baseString) {
        // Input (ou=a,dc=x)(ou=b,dc=x) yields ou=a,dc=x and ou=b,dc=x. Text between groups, such
        // as a separating comma, is ignored, and input without '(' comes back as a one-element
        // array.
        try {
            if(baseString.indexOf("(") > -1) {
                List<String> baseStringsList = new ArrayList<>();
                int openIndex = baseString.indexOf("(");
                int endIndex = openIndex;
                while (openIndex != -1) {
                    endIndex = baseString.indexOf(")", openIndex);
                    // A missing ')' makes indexOf return -1, which fails this test. The exception
                    // is caught below and the whole input is returned unsplit, as with null input,
                    // whose NullPointerException is caught in the same place.
                    if (openIndex < endIndex) {
                        baseStringsList.add(baseString.substring(openIndex + 1, endIndex));
                    } else {
                        throw new Exception("Failed to find closing ')'");
                    }
                    // Searching from endIndex moves past the current group. The first ')' after a
                    // '(' always closes it, so parentheses inside a base are not supported.
                    openIndex = baseString.indexOf("(", endIndex);
                }
                return baseStringsList.toArray(new String[baseStringsList.size()]);
            }
        } catch (Exception e) {
            logger.error("Error parsing base string {}", baseString, e);
        }

        return new String[]{baseString};
    }

    public static void closeContext(LdapContext context) {
        // Accepts null, so it can run in a finally block even when getting the context failed.
        // Close errors are logged and not rethrown, so they cannot hide an earlier exception.
        try {
            if (context != null) {
                context.close();
            }
        } catch (NamingException e) {
            logger.error("Error attempting to close LdapContext", e);
        }
    }

    /**
     * Simple class to represent an LDAP group with a name.
     */
    public static class LdapGroup {
        /**
         * Set only through the constructor, since there is no setter.
         */
        private String name;

        public LdapGroup(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
    /**
     * Simple class to represent an LDAP user with:
     * <ul>
     *   <li>their username i.e. the value of their username attribute</li>
     *   <li>their full name</li>
     * </ul>
     * To be sorted by their full name, then by their username.
     */
    public static class LdapUser implements Comparable<LdapUser>
    {
        // A missing name or username sorts after any present one.
        private static final Comparator<String> NULLS_LAST = Comparator.nullsLast(Comparator.naturalOrder());

        private String username;
        private String name;
        /**
         * Raw JNDI attribute holding group DNs. Only listUsersAd sets it, and reads it back to
         * resolve group names; listUsersLdap passes null.
         */
        private Attribute groupsAttribute;
        /**
         * Starts empty and addGroup appends to it. setGroups replaces the reference with the
         * caller's list, so later addGroup calls modify that list.
         */
        private List<String> groups;
        public LdapUser(String username, String name, Attribute groupsAttribute) {
            this.username = username;
            this.name = name;
            this.groupsAttribute = groupsAttribute;
            this.groups = new ArrayList<>();
        }

        public String getUsername() {
            return username;
        }

        public String getName() {
            return name;
        }

        public void addGroup(String groupName) {
            groups.add(groupName);
        }

        public void setGroups(List<String> groups) {
            this.groups = groups;
        }

        public List<String> getGroups() {
            return groups;
        }

        /**
         * Excluded from Jackson serialization, so JSON output carries username, name and the
         * resolved groups but not the raw attribute.
         */
        @JsonIgnore
        public Attribute getGroupsAttribute() {
            return groupsAttribute;
        }

        @Override
        public int compareTo(LdapUser user) {
            // Name decides first, and only equal names, including two nulls, fall through to
            // username. For example, (Ann, b) sorts before (Ann, c), and any named user sorts
            // before one whose name is null.
            if(!Objects.equals(name, user.getName())) {
                return NULLS_LAST.compare(name, user.getName());
            }
            return NULLS_LAST.compare(username, user.getUsername());
        }
    }

    /**
     * Class to handle DNs containing user names as a part of them.
     */
    public static class LdapUserDnBuilder {

        /**
         * The literal token replaced by the principal. It is three characters long, which sets
         * where the suffix starts.
         */
        private static final String USERDN_SUBSTITUTION_TOKEN = "{0}";

        private String userDnPrefix;
        private String userDnSuffix;

        public LdapUserDnBuilder(String template) throws CirrusException {
            if (template != null && !template.isEmpty()) {
                // Only the first {0} is used. Template cn={0},ou=users gives prefix cn= and suffix
                // ,ou=users, and a second {0} would stay in the suffix as plain text.
                int index = template.indexOf(USERDN_SUBSTITUTION_TOKEN);
                if (index < 0) {
                    String msg = "LDAP user DN template missing replacement token '{0}'";
                    throw new InvalidArgumentCirrusException(msg);
                }
                String prefix = template.substring(0, index);
                // Starting at the prefix length plus the token length skips exactly the three
                // token characters, so template {0} alone gives an empty prefix and an empty
                // suffix.
                String suffix = template.substring(prefix.length() + USERDN_SUBSTITUTION_TOKEN.length());

                logger.trace("Determined user DN prefix [{}] and suffix [{}]", prefix, suffix);
                this.userDnPrefix = prefix;
                this.userDnSuffix = suffix;
            } else {
                throw new InvalidArgumentCirrusException("LDAP user DN template cannot be null or empty");
            }
        }

        /**
         * Construct the user DN from the user principal.
         * @param principal user principal
         * @return user distinguished name
         */
        protected String getUserDn(String principal)throws CirrusException {
            // First, sanity check the user principal
            if (principal != null && !principal.isEmpty()) {
                // A null or empty principal is rejected below with InvalidArgumentCirrusException.
                // Otherwise the principal goes between prefix and suffix, and an empty part adds
                // nothing, so template {0} returns the principal unchanged.
                if (this.userDnPrefix == null && this.userDnSuffix == null) {
                    logger.trace("No DN prefix or suffix configured, returning principal {}", principal);
                    return principal;
                } else {
                    int prefixLength = this.userDnPrefix != null ? this.userDnPrefix.length() : 0;
                    int suffixLength = this.userDnSuffix != null ? this.userDnSuffix.length() : 0;
                    // Capacity is sized to the exact final length, so the builder never has to
                    // grow.
                    StringBuilder sb = new StringBuilder(prefixLength + principal.length() + suffixLength);
                    if (prefixLength > 0) {
                        sb.append(this.userDnPrefix);
                    }

                    sb.append(principal);
                    if (suffixLength > 0) {
                        sb.append(this.userDnSuffix);
                    }

                    return sb.toString();
                }
            } else {
                throw new InvalidArgumentCirrusException("User principal cannot be null or empty");
            }
        }
    }

    public static void validateUserListFilter(String filter) throws CirrusException {
        // isBlank rejects whitespace-only filters as well as empty ones.
        if (filter == null || filter.isBlank()) {
            throw new InvalidArgumentCirrusException("The user list filter must not be empty");
        }

        // find looks anywhere in the text, ignoring case and at word boundaries, so
        // (&(objectClass=person)(userPassword=*)) is rejected, and so is a listed word used as a
        // value. A listed name inside a longer word, such as userpassword2, does not match.
        if (BLOCKED_USER_LIST_FILTER_ATTRIBUTES.matcher(filter).find()) {
            throw new InvalidArgumentCirrusException(
                    "User list filter references a prohibited attribute");
        }
    }
}
