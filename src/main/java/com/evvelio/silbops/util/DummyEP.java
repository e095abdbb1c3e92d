/*
 * An endpoint whose publisher, router and subscriber answers come from flags fixed at
 * construction, overriding the role queries of AbstractEndPoint.
 */
package com.evvelio.silbops.util;

import com.evvelio.silbops.apibroker.AbstractEndPoint;

public class DummyEP extends AbstractEndPoint {
  private boolean isPublisher;
  private boolean isRouter;
  private boolean isSubscriber;

  /**
   * With no arguments the endpoint reports itself as a router only.
   */
  public DummyEP(){
    this.isRouter = true;
    this.isPublisher = false;
    this.isSubscriber = false;
  }

  public DummyEP(boolean isPublisher, boolean isRouter, boolean isSubscriber){
    this.isPublisher = isPublisher;
    this.isRouter = isRouter;
    this.isSubscriber = isSubscriber;
  }

  @Override
  public boolean isPublisher(){
    return this.isPublisher;
  }

  @Override
  public boolean isRouter(){
    return this.isRouter;
  }

  @Override
  public boolean isSubscriber(){
    return this.isSubscriber;
  }

}
