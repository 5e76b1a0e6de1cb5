; network ( semification ( lex ( (features) ... ) ) ... )
; animals.json's Subject takes a plural noun, so "dog" never fills it.
( lexicon
  ( dog
    ( dogs ( (noun plural) ) )
    ( dog ( (noun singular) ) ) )
  ( cat
    ( cats ( (noun plural) ) ) )
  ( watchdog
    ( "guard dogs" ( (noun plural) ) ) ) )
