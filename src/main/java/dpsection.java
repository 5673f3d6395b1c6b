class dpsection   // class for looking through recs in the sections
{
  /**
   * These are starting capacities only; both vectors grow as elements are added.
   */
  dpdb s = new dpdb(30, 30);
  dpdb r = new dpdb(50, 500);

  public dpsection()
  {
  }
} // end 'dpsection' class
