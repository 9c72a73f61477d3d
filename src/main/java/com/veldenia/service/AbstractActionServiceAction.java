/*
 * Base for ActionService actions; keeps the owning service and logs through its logger, not one of
 * its own.
 */
package com.veldenia.service;

import org.slf4j.Logger;

public abstract class AbstractActionServiceAction<T extends ActionService>
  implements ActionService.Action
{

  protected T _parentService;
  protected Logger _logger;

  public AbstractActionServiceAction( T service )
  {
    this._parentService = service;

    this._logger = _parentService.getLogger();
  }
}
