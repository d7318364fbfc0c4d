/*
 * Adds four string fields (username, relying partner, provision token and account) to the shared
 * server response base type. Each has a plain getter and setter with no checks or defaults, so any
 * field that is never set stays null.
 */
package com.evlatia.authenticator.push.model;

import com.evlatia.lib.common.server.EvlaTiaServerResponse;

public class PushProvisionResponse extends EvlaTiaServerResponse {
  private String username;
  private String relyingPartner;
  private String provisionToken;
  private String account;

  public String getUsername() { return username; }
  public void setUsername(String username) { this.username = username; }

  public String getRelyingPartner() { return relyingPartner; }
  public void setRelyingPartner(String relyingPartner) { this.relyingPartner = relyingPartner; }

  public String getProvisionToken() { return provisionToken; }
  public void setProvisionToken(String provisionToken) { this.provisionToken = provisionToken; }

  public String getAccount() {
    return account;
  }

  public void setAccount(String account) {
    this.account = account;
  }
}
