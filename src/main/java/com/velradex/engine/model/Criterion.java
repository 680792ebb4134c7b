package com.velradex.engine.model;

/**
 * A selection criterion of an ad hoc query.
 */
public class Criterion
{
}
