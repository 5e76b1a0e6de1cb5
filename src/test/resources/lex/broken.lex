; stray words, then a block with no name
( broken
  ( cat oops ( cats ( (noun plural) ) ) )
  ( bird ( birds ( (noun plural) ) oops ) )
  ( ( cows ( (noun plural) ) ) ) )
