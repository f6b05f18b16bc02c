package com.wellerix.cops.ise.utils.salesforce;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link SalesforceClientConnection} class allows your service to connect to Salesforce.  It provides a
 * convenience layer around the raw Salesforce Web Service Connector (WSC) API and also handles Salesforce
 * authorization & session lifecycle management.
 */
public class SalesforceClientConnection {

  private static final Logger LOG = LoggerFactory.getLogger(SalesforceClientConnection.class);
  private static final int LOGIN_RETRIES_NUMBER = 3;
  private final String salesforceUsername;
  private final String salesforcePassword;
  private final String salesforceToken;
  private final String salesforceAuthEndpoint;
  /**
   * Session ID from the most recent login, returned by getAccessToken without logging in again.
   */
  private final AtomicReference<String> accessToken = new AtomicReference<>();
  /**
   * The field is volatile so the unlocked null checks in getConnection and getAccessToken see a
   * connection fully assigned by another thread. Each method reads it once into a local, as another
   * thread may clear it.
   */
  private volatile PartnerConnection connection;

  public SalesforceClientConnection(String salesforceUsername, String salesforcePassword, String salesforceToken, String salesforceAuthEndpoint){
    this.salesforceUsername = salesforceUsername;
    this.salesforcePassword = salesforcePassword;
    this.salesforceToken = salesforceToken;
    this.salesforceAuthEndpoint = salesforceAuthEndpoint;
  }

  /**
   * Gets the Salesforce Partner API WSC Connection, or creates one if no connection exists.
   *
   * @return - the Salesforce Partner API WSC connection
   * @throws - ConnectionException - if there are problems connecting to Salesforce
   */
  private PartnerConnection getConnection() throws ConnectionException {
    // Connects lazily, once, under the lock. An existing connection is probed with
    // getServerTimestamp and re-established if the probe fails.
    PartnerConnection current = connection;
    if (current == null) {
      synchronized(this) {
        current = connection;
        if (current == null) {
          current = connectAndLogin();
        }
      }
    } else {
      try {
        current.getServerTimestamp();
      } catch (ConnectionException e) {
        synchronized(this) {
          current = connectAndLogin();
        }
      }
    }

    return current;
  }

  /**
   * Attempts to create a connection then login based on constructor values, keeping the session ID
   * before the connection is published.
   *
   * @return - the new connection
   * @throws - ConnectionException - if there are problems connecting to Salesforce
   */
  private PartnerConnection connectAndLogin() throws ConnectionException {
    LOG.info("Opening Salesforce Partner API WSC connection for user: " + salesforceUsername);
    ConnectorConfig config = new ConnectorConfig();

    config.setAuthEndpoint(salesforceAuthEndpoint);
    config.setUsername(salesforceUsername);
    // Password and security token are sent as one string, the password immediately followed by the
    // token.
    config.setPassword(salesforcePassword + salesforceToken);
    // The read timeout of 120000 ms is 2 minutes.
    config.setReadTimeout(120000);
    PartnerConnection newConnection = Connector.newConnection(config);
    LOG.info("opened connection OK");

    LoginResult loginResult = newConnection.login(salesforceUsername,
        salesforcePassword + salesforceToken);
    accessToken.set(loginResult.getSessionId());
    connection = newConnection;
    return newConnection;
  }

  public QueryResult query(String queryString) throws ConnectionException {
    PartnerConnection connection = getConnection();
    return connection.query(queryString);
  }

  public QueryResult queryMore(String queryLocator) throws ConnectionException {
    PartnerConnection connection = getConnection();
    return connection.queryMore(queryLocator);
  }

  public SaveResult[] update(SObject[] objectsToUpdate) throws ConnectionException {
    PartnerConnection connection = getConnection();
    return connection.update(objectsToUpdate);
  }

  public SaveResult[] create(SObject[] objectsToCreate) throws ConnectionException {
    PartnerConnection connection = getConnection();
    return connection.create(objectsToCreate);
  }

  public SObject[] retrieve(String fieldList, String sObjectType, String[] ids) throws ConnectionException {
    PartnerConnection connection = getConnection();
    return connection.retrieve(fieldList, sObjectType, ids);
  }

  public DescribeSObjectResult describeSObject(String type) throws ConnectionException {
    PartnerConnection connection = getConnection();
    return connection.describeSObject(type);
  }

  public boolean validateSalesforceUserSession(String username, String serviceEndpointUrl, String sessionId) throws ConnectionException {
    try {
      URL uri = new URL(serviceEndpointUrl);
      String host = uri.getHost();
      // Accepts only the exact host salesforce.com or a subdomain of it. For example,
      // evil-salesforce.com fails the suffix test because the leading dot is required.
      boolean salesforceHost = host.equals("salesforce.com") || host.endsWith(".salesforce.com");
      // Rejects non-https schemes and any non-empty query string before the session ID is sent to
      // the endpoint.
      if(!uri.getProtocol().startsWith("https") || !salesforceHost || ((uri.getQuery() != null) && !uri.getQuery().equals(""))){
        LOG.error("Incorrect endpoint received when authenticating SFDC user: " + serviceEndpointUrl +
            ".  Protocol: " + uri.getProtocol() + " host: " + uri.getHost() + " queryString: " + uri.getQuery() +
            "  Possible spoofing attack.");
        return false;
      }
      LOG.info("Creating connecting to SFDC API with sessionId");
      ConnectorConfig config = new ConnectorConfig();
      config.setAuthEndpoint(serviceEndpointUrl);
      config.setServiceEndpoint(serviceEndpointUrl);
      config.setUsername(username);
      config.setSessionId(sessionId);
      PartnerConnection tempConnection = new PartnerConnection(config);
      GetUserInfoResult result = tempConnection.getUserInfo();
      // The session is accepted only if Salesforce reports the same username it was claimed for.
      if(result.getUserName().equals(username)){
        return true;
      }
      else{
        LOG.error("Logged in username (" + result.getUserName() + ") not the same as provided (" + username + "), login invalid.");
      }
      return false;
    } catch (MalformedURLException e) {
      LOG.error("Malformed serviceEndpointUrl.", e);
      return false;
    }
  }

  /**
   * Blocks and waits 5 minutes for SFDC Partner WSC connection.  If the session is active the WSC
   * sessionId is returned, otherwise it will try to reestablish a connection and login, and wait
   * for 5 minutes before timing out.
   * @return - string SFDC session ID
   */
  public String getUserSessionIdWaitOnFail() {
    String session = null;
    long now = System.currentTimeMillis();

    // Retries every 5 s until 300000 ms (5 minutes) have passed. The deadline is checked only
    // between attempts, and one attempt can take up to 4 × 30 s, so a call can run past 5 minutes.
    while(session == null && System.currentTimeMillis() - now < 300000) {
      try {
        session = getUserSessionId();
      } catch(ConnectionException ce) {
        LOG.error("Host not found when getting SFDC connection.  Retrying in 5 seconds.", ce);

        try {
          Thread.sleep(5000);
        } catch(InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new RuntimeException("Interrupted while waiting to reestablish SFDC connection.", e);
        }
      }
    }

    if(session == null) {
      throw new RuntimeException("Waited 5 minutes to reestablish SFDC connection, but " +
          "connection was never reestablished.");
    }

    return session;
  }

  /**
   * Gets the user's WSC sessionId.
   *
   * @return - The user's sessionId.
   * @throws ConnectionException - Thrown on host not found, connection error, etc.
   */
  public String getUserSessionId() throws ConnectionException {
    // Each attempt runs getAccessToken on a fresh single-thread executor, shut down after the
    // attempt, and waits up to 30 s. A timeout or failure clears connection so the next attempt
    // logs in again. With LOGIN_RETRIES_NUMBER at 3, that allows 4 attempts before a
    // ConnectionException.
    int retried = 0;
    while (true) {
      try {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> future = executor.submit(this::getAccessToken);
        try {
          return future.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException | ExecutionException ex) {
          if (retried++ < LOGIN_RETRIES_NUMBER) {
            LOG.error("Fail to get salesforce user session ID for user {}, attempting to log in again at retry number: {}", salesforceUsername, retried, ex);
            future.cancel(true);
            connection = null;
          } else {
            throw new ConnectionException(ex.getMessage());
          }
        } finally {
          // Cancels the task whether it returned, failed or timed out, interrupting a call that is
          // still running.
          future.cancel(true);
          executor.shutdown();
        }
      } catch (InterruptedException ex) {
        LOG.error("Interrupted while getting user session ID.", ex);
        Thread.currentThread().interrupt();
        throw new ConnectionException("Interrupted while getting user session ID.", ex);
      }
    }
  }

  /**
   * Returns the cached session ID. When a connection exists, getServerTimestamp runs first, so a
   * dead session fails with ConnectionException instead of returning a stale ID.
   */
  private String getAccessToken() throws ConnectionException {
    PartnerConnection current = connection;
    if (current == null) {
      LOG.info("Salesforce user connection is null for user {}, reconnecting...", salesforceUsername);
      synchronized (this) {
        if (connection == null) {
          connectAndLogin();
        }
        return accessToken.get();
      }
    }

    LOG.info("Salesforce user connection for user {} is not null", salesforceUsername);
    current.getServerTimestamp();
    return accessToken.get();
  }
}
